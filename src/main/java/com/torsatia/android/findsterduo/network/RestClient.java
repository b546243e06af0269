/*
 * Builds two Retrofit services on one Gson and one base OkHttp client. The authentication
 * service's client adds a base URL interceptor. The main API's client adds the response
 * interceptor and whatever App.addHttpInterceptor installs. Methods fall into three groups:
 * fire-and-forget enqueues with null callbacks, enqueues that route a body or an Error to a
 * listener, and blocking calls through execute that throw IOException. Success handlers often
 * write server ids or downloaded files back into managers taken from the Injector. The telemetry
 * senders only mark objects synced and leave storing them to the caller.
 */
package com.torsatia.android.findsterduo.network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializer;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.torsatia.android.findsterduo.App;
import com.torsatia.android.findsterduo.Variables;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.remote.RemoteAccount;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelObjectives;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestions;
import com.torsatia.android.findsterduo.data.remote.RemoteDevice;
import com.torsatia.android.findsterduo.data.remote.RemoteDeviceHeader;
import com.torsatia.android.findsterduo.data.remote.RemoteFence;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteGameNotifications;
import com.torsatia.android.findsterduo.data.remote.RemoteGuardian;
import com.torsatia.android.findsterduo.data.remote.RemoteHistory;
import com.torsatia.android.findsterduo.data.remote.RemoteHistoryLocation;
import com.torsatia.android.findsterduo.data.remote.RemoteHomeLocation;
import com.torsatia.android.findsterduo.data.remote.RemoteInvite;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboard;
import com.torsatia.android.findsterduo.data.remote.RemoteLocation;
import com.torsatia.android.findsterduo.data.remote.RemotePreferences;
import com.torsatia.android.findsterduo.data.remote.RemotePreferencesNotifications;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.data.remote.SendShare;
import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.data.remote.careprofile.QuestionReply;
import com.torsatia.android.findsterduo.data.remote.firmware.FirmwareFile;
import com.torsatia.android.findsterduo.data.remote.firmware.FirmwareModule;
import com.torsatia.android.findsterduo.data.remote.nps.NpsObject;
import com.torsatia.android.findsterduo.helper.ProcessActivityHelper;
import com.torsatia.android.findsterduo.interfaces.OnBreedLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnCareProfileLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnCareProfileUpdatedListener;
import com.torsatia.android.findsterduo.interfaces.OnCareQuestionsCreatedListener;
import com.torsatia.android.findsterduo.interfaces.OnHistoryForDayLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnHistoryLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnInviteSentListener;
import com.torsatia.android.findsterduo.interfaces.OnInvitesLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnLeaderboardsLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnLeaderboardsPermissionSetListener;
import com.torsatia.android.findsterduo.interfaces.OnLevelLoaded;
import com.torsatia.android.findsterduo.interfaces.OnLoadRemoteBeaconListener;
import com.torsatia.android.findsterduo.interfaces.OnNewBadgesLoaded;
import com.torsatia.android.findsterduo.interfaces.OnNpsGetListener;
import com.torsatia.android.findsterduo.interfaces.OnNpsSendListener;
import com.torsatia.android.findsterduo.interfaces.OnShareDeletedListener;
import com.torsatia.android.findsterduo.interfaces.OnSharesLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnUpdateUserListener;
import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.network.util.BaseUrlInterceptor;
import com.torsatia.android.findsterduo.network.util.DateTypeDeserializer;
import com.torsatia.android.findsterduo.network.util.ResponseInterceptor;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.FileUtils;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.GnssPreferences;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Singleton over API. Listener calls are enqueued and answer on the main thread; methods that
 * return a value block, so call them off the main thread. The session token goes on every API
 * call (App.addHttpInterceptor); the sign-in calls of getAuthApi() go without it.
 */
public class RestClient {

    /**
     * Created lazily by instance(), which is synchronized so that only one instance is built.
     */
    private static RestClient mInstance;

    private final String TAG = getClass().getSimpleName();
    /**
     * Shared by both Retrofit converters, and used directly to flatten RemoteFindster and history
     * into JSON.
     */
    private final Gson mGson;
    /**
     * The main client, kept so that image downloads go through the same interceptors as API calls.
     */
    private final OkHttpClient mClient;
    private final API mApi;
    /**
     * Built on a client without ResponseInterceptor and without the interceptors the app adds.
     */
    private final API.Authentication mAuthApi;
    private Picasso mImageLoader;

    /**
     * A single-method callback, so enqueue accepts lambdas and listener method references alike.
     */
    private interface On<T> {
        void on(T value);
    }

    private RestClient() {
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeDeserializer())
                // RemoteUser.foto is a local file: it travels as a multipart part, never in JSON
                .registerTypeAdapter(File.class, (JsonSerializer<File>) (file, type, context) -> JsonNull.INSTANCE)
                .create();
        // Both clients derive from this one through newBuilder, so they share its 30 s timeouts
        // and OkHttp's connection pool and dispatcher.
        OkHttpClient base = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        mAuthApi = retrofit(base.newBuilder().addInterceptor(new BaseUrlInterceptor()).build()).create(API.Authentication.class);
        OkHttpClient.Builder builder = base.newBuilder().addInterceptor(new ResponseInterceptor());
        ((App) Injector.getApplicationContext()).addHttpInterceptor(builder);
        mClient = builder.build();
        mApi = retrofit(mClient).create(API.class);
    }

    /**
     * The constructor reads the application context from the Injector, so this must not be called
     * before the Injector is set up.
     */
    public static synchronized RestClient instance() {
        if (mInstance == null) {
            mInstance = new RestClient();
        }
        return mInstance;
    }

    private Retrofit retrofit(OkHttpClient client) {
        // The callback executor posts to the main looper, so every enqueued callback, success or
        // failure, runs on the main thread.
        return new Retrofit.Builder()
                .baseUrl(Variables.API_BASE_URL)
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .build();
    }

    public API.Authentication getAuthApi() {
        return mAuthApi;
    }

    /**
     * Runs the call on this thread; a refused call throws with the server's message.
     */
    public static <T> T execute(Call<T> call) throws IOException {
        // Blocks the current thread. A transport IOException propagates as it is, while a non-2xx
        // response becomes an IOException carrying the "error" entry from errors().
        Response<T> response = call.execute();
        if (!response.isSuccessful()) {
            throw new IOException(errors(response).get("error"));
        }
        // Can be null even on success, e.g. for a 204 response with no body.
        return response.body();
    }

    public static MultipartBody.Part filePart(File file) {
        return MultipartBody.Part.createFormData("image", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));
    }

    /**
     * The error body's fields as strings (first item of a list); "error" always holds a message.
     */
    private static Map<String, String> errors(Response<?> response) {
        Map<String, String> errors = new HashMap<>();
        try {
            // Reads errorBody() once. Each top-level field maps to its string or to the first
            // element of an array, e.g. {"email":["taken"]} gives email=taken.
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(response.errorBody().string()).getAsJsonObject().entrySet()) {
                JsonElement value = e.getValue();
                errors.put(e.getKey(), value.isJsonArray() ? value.getAsJsonArray().get(0).getAsString() : value.getAsString());
            }
        } catch (Exception e) {
            // not a JSON object
        }
        // With no "error" field, the first parsed value is used; when nothing parsed, text such as
        // "Error 500" is used. With several fields, which one counts as first follows HashMap
        // iteration order.
        if (!errors.containsKey("error")) {
            errors.put("error", errors.isEmpty() ? "Error " + response.code() : errors.values().iterator().next());
        }
        return errors;
    }

    private Error error(Call<?> call, Throwable t) {
        Log.e(TAG, t);
        // Checks run in order: a cancelled call wins over lost connectivity, which wins over
        // timeout-type exceptions; anything else is DEFAULT.
        if (call.isCanceled()) {
            return Error.CANCELED;
        } else if (!ConnectivityUtils.isInternetConnected(Injector.getApplicationContext())) {
            return Error.NO_CONNECTION;
        } else if (t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
            // An UnknownHostException counts as TIMEOUT here, and only when the device reports a
            // connection.
            return Error.TIMEOUT;
        }
        return Error.DEFAULT;
    }

    private <T> Call<T> enqueue(Call<T> call, On<T> success, On<Error> failure) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                // Success gets the body, which may be null, and a non-2xx code maps through
                // Error.getError. Either callback may be null, in which case that outcome is
                // dropped.
                if (response.isSuccessful()) {
                    if (success != null) success.on(response.body());
                } else if (failure != null) {
                    failure.on(Error.getError(response.code()));
                }
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                Error e = error(call, t);
                if (failure != null) failure.on(e);
            }
        });
        // Returned so that callers can cancel the call; a cancelled call reaches failure as
        // Error.CANCELED.
        return call;
    }

    private static <T> T dependency(Class<T> type) {
        // Looks the manager up from the application context on every call, without caching it.
        return Injector.getDependency(Injector.getApplicationContext(), type);
    }

    private static void write(ResponseBody body, File file) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            // writeAll drains the whole response source into the file; the finally block closes
            // the sink even when the write throws.
            sink.writeAll(body.source());
        } finally {
            sink.close();
        }
    }

    private File save(ResponseBody body) {
        try {
            // Uses a fresh .jpg location on each call. Any write failure is logged and returns
            // null, so callers act only when a file exists.
            File file = FileUtils.getDownloadLocation(".jpg");
            write(body, file);
            return file;
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    // Account

    public Picasso getImageLoader() {
        if (mImageLoader == null) {
            // Built once on first use. The downloader sends every Picasso request through mClient
            // and so through the session interceptors.
            mImageLoader = new Picasso.Builder(Injector.getApplicationContext()).downloader(new Downloader() {
                @Override
                public Response load(Uri uri, int networkPolicy) throws IOException {
                    okhttp3.Response response = mClient.newCall(new Request.Builder().url(uri.toString()).build()).execute();
                    // A failed response is closed before throwing, which releases its connection;
                    // ResponseException gives Picasso the status code and the network policy.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new ResponseException(response.code() + " " + response.message(), networkPolicy, response.code());
                    }
                    // The stream stays open for Picasso to read. false marks it as not served from
                    // cache, and contentLength can be -1 when unknown.
                    return new Response(response.body().byteStream(), false, response.body().contentLength());
                }

                @Override
                public void shutdown() {
                }
            }).build();
        }
        return mImageLoader;
    }

    public RemoteAccount syncAll() throws IOException {
        // Blocking call that returns the whole account in one response.
        return execute(mApi.syncAll());
    }

    public void sendDeviceInfo() {
        enqueue(mApi.sendDeviceInfo(new RemoteDevice()), null, null);
    }

    public void sendTimeZone() {
        RemoteUser user = new RemoteUser();
        // Only timezone is set; with Gson's default settings the null fields are left out of the
        // JSON.
        user.timezone = TimeZone.getDefault().getID();
        enqueue(mApi.sendTimeZone(user), null, null);
    }

    public void getUserPhoto() {
        // Saves the raw body as a jpg, records its path in AccountManager and posts the guardian
        // info-changed event. A failed request or save leaves everything unchanged.
        enqueue(mApi.getUserPhoto(), body -> {
            File file = save(body);
            if (file != null) {
                dependency(AccountManager.class).setPhotoPath(file.getAbsolutePath());
                EventBus.postEvent("trigger.event.guardian.info_changed");
            }
        }, null);
    }

    public void updateUserPhoto(File file) {
        enqueue(mApi.updateUserPhoto(filePart(file)), null, null);
    }

    public void updateUser(RemoteUser user, OnUpdateUserListener listener) {
        // Both user updates share one handler, which passes the sent RemoteUser back on success.
        updateUser(mApi.updateUser(user), user, listener);
    }

    public void changePassword(String userId, String oldPassword, String newPassword, OnUpdateUserListener listener) {
        RemoteUser user = new RemoteUser();
        user.old_password = oldPassword;
        user.new_password = newPassword;
        updateUser(mApi.changePassword(userId, user), user, listener);
    }

    private void updateUser(Call<ResponseBody> call, RemoteUser user, OnUpdateUserListener listener) {
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The listener is called without a null check, so one is required. On refusal it
                // gets the parsed error map, which always contains an "error" key.
                if (response.isSuccessful()) {
                    listener.onUpdateUserSuccess(user);
                } else {
                    listener.onUpdateUserError(errors(response));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Map<String, String> errors = new HashMap<>();
                // Transport failures take the same shape as refusals: a map holding only "error",
                // set to the Error's message.
                errors.put("error", error(call, t).message());
                listener.onUpdateUserError(errors);
            }
        });
    }

    public void syncPreferences() {
        Preferences p = new Preferences();
        RemotePreferences preferences = new RemotePreferences();
        preferences.unit_system = p.getDistanceUnit().getUnitSystem();
        // Lowercased with Locale.US so that the map type string does not change with the device
        // locale.
        preferences.map_type = p.getMapType().toString().toLowerCase(Locale.US);
        preferences.shake_to_feedback = p.shakeToFeedback();
        // The low power mode is sent as its enum ordinal, so reordering that enum changes what the
        // server receives.
        preferences.power_saving_mode = p.getLowPowerMode().ordinal();
        preferences.home_location_active = p.isHomeLocationEnable();
        preferences.game_notifications = new RemoteGameNotifications();
        preferences.game_notifications.game_notification_all_enabled = p.isNotificationEnabled(NotificationType.ACHIEVEMENTS);
        RemotePreferencesNotifications n = new RemotePreferencesNotifications();
        n.local_notification_all_enabled = p.isNotificationsEnabled();
        n.local_notification_findster_low_battery_warning = p.isNotificationEnabled(NotificationType.LOW_BATTERY);
        // Guardian low battery reuses the LOW_BATTERY setting, so both battery flags are sent with
        // the same value.
        n.local_notification_guardian_low_battery = p.isNotificationEnabled(NotificationType.LOW_BATTERY);
        n.local_notification_findster_entered_danger_zone = p.isNotificationEnabled(NotificationType.ENTER_DANGER_ZONE);
        n.local_notification_findster_connected = p.isNotificationEnabled(NotificationType.DEVICE_CONNECTED);
        n.local_notification_guardian_disconnected = p.isNotificationEnabled(NotificationType.GUARDIAN_DISCONNECTED);
        n.local_notification_findster_exited_danger_zone = p.isNotificationEnabled(NotificationType.LEAVE_DANGER_ZONE);
        n.local_notification_findster_panic_trigged = p.isNotificationEnabled(NotificationType.PANIC_BUTTON);
        n.local_notification_guardian_connected = p.isNotificationEnabled(NotificationType.GUARDIAN_CONNECTED);
        n.local_notification_findster_disconnected = p.isNotificationEnabled(NotificationType.DEVICE_DISCONNECTED);
        n.local_notification_findster_entered_virtual_leash = p.isNotificationEnabled(NotificationType.ENTER_VIRTUAL_LEASH);
        n.local_notification_findster_exited_safe_zone = p.isNotificationEnabled(NotificationType.LEAVE_SAFE_ZONE);
        n.local_notification_gps_acquired = p.isNotificationEnabled(NotificationType.GPS_ACQUIRED);
        n.local_notification_findster_entered_safe_zone = p.isNotificationEnabled(NotificationType.ENTER_SAFE_ZONE);
        n.local_notification_findster_exited_virtual_leash = p.isNotificationEnabled(NotificationType.LEAVE_VIRTUAL_LEASH);
        preferences.active_notifications = n;
        enqueue(mApi.syncPreferences(preferences), null, null);
    }

    /**
     * Null when the server has none or can't be reached.
     */
    public RemoteHomeLocation getHomeLocation() {
        try {
            // Refusals and transport errors are logged before null is returned; a successful
            // response with no body also gives null.
            return execute(mApi.getHomeLocation());
        } catch (IOException e) {
            Log.e(TAG, e);
            return null;
        }
    }

    public void setHomeLocation(Preferences preferences) {
        RemoteHomeLocation location = new RemoteHomeLocation();
        LL home = preferences.getHomeLocation();
        location.latitude = home.getLatitude();
        location.longitude = home.getLongitude();
        location.radius = preferences.getHomeRadius();
        location.wifi_ssid = preferences.getHomeWifi();
        location.updated_at = preferences.getHomeLocationLastUpdate();
        enqueue(mApi.setHomeLocation(location), null, null);
    }

    public void setRatingDialogViewed() {
        enqueue(mApi.setRatingDialogViewed(), null, null);
    }

    // Hubs

    private static RemoteGuardian toRemote(Hub hub) {
        // Hub fields are copied unchanged; mRemoteID is not part of the body, because updates and
        // deletes put it in the URL.
        RemoteGuardian remote = new RemoteGuardian();
        remote.serial = hub.mSerial;
        remote.secret = hub.mKey;
        remote.mac = hub.mAddress;
        remote.fw_version = hub.getFwFullVersion();
        remote.battery_profile = hub.getBatteryProfile();
        remote.maze_address = hub.mNetworkId;
        remote.hardware_model = hub.mModel;
        remote.deleted = hub.deleted;
        remote.uid = hub.uid;
        remote.updated_at = hub.mUpdatedAt;
        return remote;
    }

    public void createHub(Hub hub) {
        enqueue(mApi.createHub(toRemote(hub)), remote -> {
            // Writes the server id back into the local hub; updateHub and deleteHub treat -1 as
            // "no server id yet".
            hub.mRemoteID = remote.id;
            dependency(HubDataManager.class).update(hub);
            // A hub registered with care: the home tab checks the subscription and shows it activated.
            if (Boolean.TRUE.equals(remote.fetch_care_subscription)) {
                // Posted sticky with true as the payload, so a receiver that registers later still
                // gets it.
                EventBus.postEventSticky("trigger.event.care.introduce", true);
            }
        }, null);
    }

    public void updateHub(Hub hub) {
        // -1 means the server has no id for the hub, so no request is sent.
        if (hub.mRemoteID != -1) {
            enqueue(mApi.updateHub(hub.mRemoteID, toRemote(hub)), null, null);
        }
    }

    public void deleteHub(Hub hub) {
        // A hub the server never had is removed locally at once. Otherwise the local row goes only
        // after the server confirms the delete, and it stays on failure.
        if (hub.mRemoteID == -1) {
            dependency(HubDataManager.class).delete(hub.id);
            return;
        }
        enqueue(mApi.deleteHub(hub.mRemoteID), remote -> dependency(HubDataManager.class).delete(hub.id), null);
    }

    // Beacons

    private static RemoteFindster toRemote(Beacon beacon) {
        RemoteFindster remote = new RemoteFindster();
        remote.uid = beacon.uid;
        remote.name = beacon.mName;
        remote.mac = beacon.mAddress;
        remote.color = beacon.mColor;
        remote.serial = beacon.mSerial;
        remote.secret = beacon.mSecret;
        remote.fw_version = beacon.getFwFullVersion();
        remote.battery_profile = beacon.getBatteryProfile();
        remote.hardware_model = beacon.mModel;
        remote.maze_address = beacon.mNetworkId;
        // Enums travel as ordinals and null stays null; the breed is sent as its remote id.
        remote.pet_type = beacon.mType == null ? null : beacon.mType.ordinal();
        remote.pet_gender = beacon.mGender == null ? null : beacon.mGender.ordinal();
        remote.pet_size = beacon.mSize == null ? null : beacon.mSize.ordinal();
        remote.pet_weight = beacon.mWeight;
        remote.pet_birthday = beacon.mBirthday;
        remote.pet_breed = beacon.mBreed == null ? null : beacon.mBreed.getRemoteId();
        remote.updated_at = beacon.mUpdatedAt;
        return remote;
    }

    private static File imageFile(Beacon beacon) {
        String path = beacon.getImagePath();
        // Null for a blank path or a missing file, so createBeacon falls back to the request
        // without an image part and updateBeaconPhoto sends nothing.
        return TextUtils.isEmpty(path) || !new File(path).exists() ? null : new File(path);
    }

    public void createBeacon(Beacon beacon, Hub hub) {
        RemoteFindster remote = toRemote(beacon);
        // The hub's long remote id is narrowed to int for the guardian field.
        remote.guardian = (int) hub.mRemoteID;
        Map<String, RequestBody> fields = new HashMap<>();
        // Flattens the JSON form into multipart text parts. Only primitives are kept, so nested
        // objects, arrays and null fields (which Gson omits) are not sent; e.g. color 3 becomes
        // part "color" with text "3".
        for (Map.Entry<String, JsonElement> e : mGson.toJsonTree(remote).getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonPrimitive()) {
                fields.put(e.getKey(), RequestBody.create(MediaType.parse("text/plain"), e.getValue().getAsString()));
            }
        }
        File image = imageFile(beacon);
        enqueue(image == null ? mApi.createBeacon(fields) : mApi.createBeacon(filePart(image), fields), created -> {
            // Stores the server-assigned ids of the beacon, its guardian and its owner back on the
            // beacon.
            beacon.mRemoteID = created.id;
            beacon.mRemoteHubID = created.guardian;
            beacon.mRemoteUserID = created.owner;
            dependency(BeaconDataManager.class).update(beacon);
        }, null);
    }

    public void updateBeacon(Beacon beacon) {
        enqueue(mApi.updateBeacon(beacon.mRemoteID, toRemote(beacon)), null, null);
    }

    public void updateBeaconPhoto(Beacon beacon) {
        File image = imageFile(beacon);
        if (image != null) {
            enqueue(mApi.updateBeaconPhoto(beacon.mRemoteID, filePart(image)), null, null);
        }
    }

    public void deleteBeacon(Beacon beacon) {
        // The local beacon is removed only after the server confirms the delete.
        enqueue(mApi.deleteBeacon(beacon.mRemoteID), remote -> dependency(BeaconDataManager.class).delete(beacon.id), null);
    }

    /**
     * Stores the photo without touching updated_at, so the next sync doesn't push the beacon back.
     */
    public void getBeaconPhoto(Beacon beacon) {
        enqueue(mApi.getBeaconPhoto(beacon.mRemoteID), body -> {
            File file = save(body);
            if (file != null) {
                beacon.mImageFilePath = file.getAbsolutePath();
                dependency(BeaconDataManager.class).updateInfo(beacon, false, true);
            }
        }, null);
    }

    public void getBeacon(long remoteId, OnLoadRemoteBeaconListener listener) {
        // Both outcomes go straight to the listener, so it must not be null.
        enqueue(mApi.getBeacon(remoteId), listener::onLoadRemoteBeaconSuccess, listener::onLoadRemoteBeaconError);
    }

    public void updateFindsterLocation(Beacon beacon) {
        RemoteLocation location = new RemoteLocation();
        location.findster_id = beacon.mRemoteID;
        location.findster_mac = beacon.mAddress;
        location.latitude = beacon.mLatitude;
        location.longitude = beacon.mLongitude;
        location.timestamp = beacon.getLocationTime();
        enqueue(mApi.updateFindsterLocation(beacon.mRemoteID, location), null, null);
    }

    public RemoteLocation torsaTiaLocation(Beacon beacon) throws IOException {
        // Blocks the current thread, and throws on a refusal or a transport error.
        return execute(mApi.torsaTiaLocation(beacon.mRemoteID));
    }

    // Fences

    private static RemoteFence toRemote(Fence fence) {
        RemoteFence remote = new RemoteFence();
        remote.name = fence.mName;
        remote.coordinates = RemoteFence.getJsonCoordinates(fence);
        // Fence types are sent one-based, e.g. the first enum constant goes as 1.
        remote.type = fence.mType.ordinal() + 1;
        remote.uid = fence.uid;
        remote.active = fence.mEnable;
        remote.deleted = fence.deleted;
        remote.updated_at = fence.mUpdatedAt;
        return remote;
    }

    public void createFence(Fence fence) {
        enqueue(mApi.createFence(toRemote(fence)), remote -> {
            fence.mRemoteID = remote.id;
            dependency(FenceDataManager.class).update(fence);
        }, null);
    }

    public void updateFence(Fence fence) {
        enqueue(mApi.updateFence(fence.mRemoteID, toRemote(fence)), null, null);
    }

    /**
     * The local row goes on the next sync, once the server no longer has the fence.
     */
    public void deleteFence(Fence fence) {
        if (fence.mRemoteID != -1) {
            enqueue(mApi.deleteFence(fence.mRemoteID), null, null);
        }
    }

    // History and activity

    private static RemoteHistoryLocation toRemote(HistoryEntry e) {
        // Copies each field of the entry into the short field names of the remote location.
        RemoteHistoryLocation r = new RemoteHistoryLocation();
        r.lt = e.latitude;
        r.ln = e.longitude;
        r.flt = e.findsterLatitude;
        r.fln = e.findsterLongitude;
        r.glt = e.guardianLatitude;
        r.gln = e.guardianLongitude;
        r.a = e.activity;
        r.ha = e.findsterAccuracy;
        r.gha = e.guardianAccuracy;
        r.vb = e.via_bluetooth;
        r.i = e.assistedGPS;
        r.u = e.uid;
        r.walk = e.walk_uid;
        r.gb = e.guardianBattery;
        r.fb = e.findsterBattery;
        r.pw = e.power;
        r.tu = e.timestamp;
        // tuser is the UTC timestamp shifted by the device zone's offset at that instant, so it
        // holds local wall-clock time; e.g. 12:00 UTC in a +2 h zone becomes 14:00.
        r.tuser = new Date(e.timestamp.getTime() + TimeZone.getDefault().getOffset(e.timestamp.getTime()));
        r.l = e.getLowPowerInt();
        r.p = e.paws;
        r.r = e.rssi;
        r.fo = e.from_offline;
        r.s = e.spreadingFactor;
        return r;
    }

    private static HistoryEntry toEntry(Beacon beacon, RemoteHistoryLocation r) {
        // Built from the remote timestamp and uid, with true as the constructor's last argument;
        // tuser is not read back.
        HistoryEntry e = new HistoryEntry(beacon, r.tu, r.u, true);
        e.latitude = r.lt;
        e.longitude = r.ln;
        e.findsterLatitude = r.flt;
        e.findsterLongitude = r.fln;
        e.guardianLatitude = r.glt;
        e.guardianLongitude = r.gln;
        e.activity = r.a;
        e.findsterAccuracy = r.ha;
        e.guardianAccuracy = r.gha;
        e.via_bluetooth = r.vb;
        e.assistedGPS = r.i;
        e.walk_uid = r.walk;
        e.guardianBattery = r.gb;
        e.findsterBattery = r.fb;
        e.power = r.pw;
        // Low power travels as an int: 1 means true, any other number means false, and null stays
        // null.
        e.lowPower = r.l == null ? null : r.l == 1;
        e.paws = r.p;
        e.rssi = r.r;
        e.from_offline = r.fo;
        e.spreadingFactor = r.s;
        return e;
    }

    private static RemoteHistory toHistory(List<HistoryEntry> entries) {
        RemoteHistory history = new RemoteHistory();
        history.locations = new ArrayList<>();
        for (HistoryEntry e : entries) {
            history.locations.add(toRemote(e));
        }
        // Each batch carries a freshly built device header.
        history.device_info = new RemoteDeviceHeader();
        return history;
    }

    /**
     * Stores the day's entries not yet kept and marks the day updated; the listener gets the new
     * ones, off the main thread.
     */
    public Call<List<RemoteHistoryLocation>> getHistoryForDay(Beacon beacon, OnHistoryForDayLoadedListener listener, Date day) {
        // The day is formatted in the device's default time zone, e.g. a Date at 23:30 local time
        // is sent as that local date.
        String days = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day);
        // The response arrives on the main thread and the database work moves to a new thread. The
        // listener's success call therefore comes from that thread, while its error call comes on
        // the main thread.
        return enqueue(mApi.getHistoryForDay(beacon.mRemoteID, days), list -> new Thread(() -> {
            HistoryEntryManager entryManager = dependency(HistoryEntryManager.class);
            Set<String> known = new HashSet<>();
            for (HistoryEntry e : entryManager.getHistory(beacon, day)) {
                known.add(e.uid);
            }
            List<HistoryEntry> added = new ArrayList<>();
            for (RemoteHistoryLocation r : list) {
                // Entries without a uid are skipped, and known.add also drops entries repeated
                // within the response itself.
                if (r.u != null && known.add(r.u)) {
                    HistoryEntry e = toEntry(beacon, r);
                    // Only entries the manager reports as created are passed to the listener.
                    if (entryManager.create(e)) added.add(e);
                }
            }
            HistoryManager historyManager = dependency(HistoryManager.class);
            History history = historyManager.getHistoryForDay(beacon, day);
            // The day's history record is flagged as updated only if it already exists; no record
            // is created here.
            if (history != null) {
                history.setUpdated(true);
                historyManager.update(history);
            }
            // Called even when nothing was added, with an empty list.
            listener.onHistoryForDayLoadedSuccess(added);
        }).start(), listener::onHistoryForDayLoadedError);
    }

    public void getStatisticsForPastDays(Beacon beacon, int days, OnHistoryLoadedListener listener) {
        // The error path checks for a null listener; the success path hands the listener to
        // ProcessActivityHelper as it is.
        enqueue(mApi.getActivityForPastDays(beacon.mRemoteID, days), list -> new ProcessActivityHelper(beacon, listener).start(list),
                error -> {
                    if (listener != null) listener.onHistoryLoadedError(error);
                });
    }

    /**
     * Marks the entries synced and stores them.
     */
    public void sendHistory(Beacon beacon, List<HistoryEntry> entries) throws IOException {
        // If the upload throws, no entry is flagged or stored, so each keeps its previous sync
        // flag.
        execute(mApi.sendHistory(beacon.mRemoteID, toHistory(entries)));
        for (HistoryEntry e : entries) {
            e.sync = true;
        }
        // Only after a successful response are the entries flagged and written back, all in one
        // update.
        dependency(HistoryEntryManager.class).update(entries);
    }

    private boolean sendTelemetry(Beacon beacon, JsonElement json) {
        try {
            // The JSON is sent as a raw application/json body with an empty extra map; any refusal
            // or transport error is logged and becomes false.
            execute(mApi.sendTelemetry(beacon.mRemoteID, RequestBody.create(MediaType.parse("application/json"), json.toString()),
                    new HashMap<>()));
            return true;
        } catch (IOException e) {
            Log.e(TAG, e);
            return false;
        }
    }

    /**
     * Sends a walk to the telemetry host and marks the entries synced; the caller stores them.
     */
    public boolean postWalk(Beacon beacon, List<HistoryEntry> entries) {
        // Sends the same payload shape as sendHistory, but through the telemetry call, and stores
        // nothing here.
        if (!sendTelemetry(beacon, mGson.toJsonTree(toHistory(entries)))) {
            return false;
        }
        for (HistoryEntry e : entries) {
            e.sync = true;
        }
        return true;
    }

    /**
     * Sends activity summaries to the telemetry host and marks them uploaded; the caller stores them.
     */
    public boolean postActivity(Beacon beacon, List<ActivitySummaryData> summaries) {
        JsonArray activity = new JsonArray();
        for (ActivitySummaryData d : summaries) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", d.getUuid());
            o.addProperty("timestamp", d.getSeconds());
            o.addProperty("paws", d.getPaws());
            // addProperty with a null string writes a JSON null for a missing level; otherwise the
            // enum's name is written.
            o.addProperty("level", d.getLevel() == null ? null : d.getLevel().name());
            o.addProperty("time_resting", d.getTimeResting());
            o.addProperty("time_active", d.getTimeActive());
            o.addProperty("time_excited", d.getTimeExited());
            activity.add(o);
        }
        JsonObject json = new JsonObject();
        json.add("activity", activity);
        // Summaries are flagged only when the send succeeds; on false nothing changes.
        if (!sendTelemetry(beacon, json)) {
            return false;
        }
        for (ActivitySummaryData d : summaries) {
            d.setUploaded(true);
        }
        return true;
    }

    // GPS assist and firmware

    /**
     * From a job the download runs on the calling thread; otherwise it is enqueued.
     */
    public void getAssistFile(boolean fromJob, onDownloadFileStatusChanged listener) {
        // With no phone location both coordinates are sent as null. The serials of owned beacons
        // are joined with commas, e.g. "A1,B2".
        LL location = PhoneController.instance().getLocation();
        List<String> serials = new ArrayList<>();
        for (Beacon beacon : dependency(BeaconDataManager.class).getBeaconsOwnedByMe()) {
            serials.add(beacon.getSerialNumber());
        }
        download(mApi.getAssistFile(location == null ? null : location.getLatitude(), location == null ? null : location.getLongitude(),
                null, PhoneController.instance().getLocationAccuracy(), TextUtils.join(",", serials)), fromJob, listener, true);
    }

    public void getAssistOffline(onDownloadFileStatusChanged listener) {
        // Always enqueued, and unpacked as an offline archive.
        download(mApi.getAssistOffline(), false, listener, false);
    }

    private void download(Call<ResponseBody> call, boolean sync, onDownloadFileStatusChanged listener, boolean online) {
        // downloadStarted fires on the caller's thread before the request goes out.
        if (listener != null) listener.downloadStarted();
        Callback<ResponseBody> callback = new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A refusal and an unzip failure both end in onFailure, so every outcome reaches
                // the listener through one of its two finished callbacks.
                String error = "Error " + response.code();
                if (response.isSuccessful()) {
                    try {
                        String path = unzipAssist(response.body(), online);
                        if (listener != null) listener.downloadFinished(path);
                        return;
                    } catch (IOException e) {
                        // The unzip error's message replaces the status text.
                        error = e.getMessage();
                    }
                }
                onFailure(call, new IOException(error));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, t);
                if (listener != null) listener.downloadFinishedWithError(t.getMessage());
            }
        };
        // In async mode both callbacks run on the main thread through the callback executor; in
        // sync mode they run on the calling thread.
        if (!sync) {
            call.enqueue(callback);
            return;
        }
        try {
            // execute blocks this thread, and the same callback handles the result; a transport
            // IOException goes to onFailure.
            callback.onResponse(call, call.execute());
        } catch (IOException e) {
            callback.onFailure(call, e);
        }
    }

    /**
     * Unzips an assist archive; online archives carry metadata.json, whose path is returned.
     */
    private String unzipAssist(ResponseBody body, boolean online) throws IOException {
        GnssPreferences gnss = new GnssPreferences();
        File zip = FileUtils.getDownloadLocation(".zip");
        write(body, zip);
        // Old online assist data is cleared before the new archive is unpacked.
        if (online) gnss.clearOnlineAssist();
        File dir = online ? gnss.getOnlineAssistDir() : gnss.getOfflineAssistDir();
        FileUtils.unzip(zip, dir);
        // The downloaded zip is deleted once it is unpacked.
        zip.delete();
        if (!online) {
            gnss.updateLastOfflineAssistDownload();
            return dir.getAbsolutePath();
        }
        // For online archives the returned path is metadata.json inside the unpacked folder, and
        // the same path is recorded in GnssPreferences.
        String metadata = new File(dir, "metadata.json").getAbsolutePath();
        gnss.updateLastOnlineAssistDownload(metadata);
        return metadata;
    }

    public void getLatestTrinityFirmwareInfo() {
        FirmwarePreferences preferences = new FirmwarePreferences();
        List<String> serials = preferences.getSerialList();
        // Without known serials no request is made at all.
        if (serials.isEmpty()) {
            return;
        }
        enqueue(mApi.getLatestFirmwareAvailable("production", TextUtils.join(",", serials)), firmware -> {
            // A null or invalid answer leaves the stored firmware data untouched.
            if (firmware == null || !firmware.isValid()) {
                return;
            }
            preferences.setNotes(firmware.release.notes);
            for (FirmwareModule module : firmware.modules) {
                // Every module gets the same release version and build number; a module without a
                // matching file keeps its previous remote path.
                preferences.setFwVersion(module.serial, firmware.release.version);
                preferences.setFwBuildNumber(module.serial, firmware.release.build_number);
                FirmwareFile file = firmware.getFirmwareFileForModule(module);
                if (file != null) {
                    preferences.setFwRemoteFilePath(module.serial, file.url);
                }
            }
        }, null);
    }

    // Badges, levels, leaderboard, breeds

    public RemoteBadgeLevelObjectives getLevelObjectives(Beacon beacon) throws IOException {
        return execute(mApi.getLevelObjectives(beacon.mRemoteID, new HashMap<>()));
    }

    public ArrayList<RemoteBadgePlayer> getBadges(Beacon beacon) throws IOException {
        return execute(mApi.getBadges(beacon.mRemoteID, new HashMap<>()));
    }

    public void getLevel(Beacon beacon, OnLevelLoaded listener) {
        enqueue(mApi.getLevel(beacon.mRemoteID), level -> {
            // The beacon's remote id is stamped on the level before the listener sees it.
            level.findster_id = beacon.mRemoteID;
            listener.onLevelLoadedSuccess(level);
        }, listener::onLevelLoadedError);
    }

    public void getNewBadges(Beacon beacon, OnNewBadgesLoaded listener) {
        enqueue(mApi.getNewBadges(beacon.mRemoteID), listener::onNewBadgesLoadedSuccess, listener::onNewBadgesLoadedError);
    }

    public void markNewBadgesAsSeen(Beacon beacon, RemoteBadgePlayer badgePlayer) {
        enqueue(mApi.markNewBadgesAsSeen(beacon.mRemoteID, String.valueOf(badgePlayer.id)), null, null);
    }

    public void setLevelViewed(Long findsterId) {
        enqueue(mApi.setLevelViewed(findsterId), null, null);
    }

    public Call<RemoteLeaderboard> getLeaderboards(OnLeaderboardsLoadedListener listener) {
        // Returned so that the caller can cancel the call, which then reports Error.CANCELED.
        return enqueue(mApi.getLeaderboards(new HashMap<>(), null), listener::onLeaderboardsLoadedSuccess, listener::onLeaderboardsLoadedError);
    }

    public void setLeaderboardPermission(OnLeaderboardsPermissionSetListener listener, boolean visible) {
        RemoteLeaderboard leaderboard = new RemoteLeaderboard();
        leaderboard.leaderboards_visible = visible;
        // The response body is ignored; only success matters to the listener.
        enqueue(mApi.setLeaderboardPermission(leaderboard), v -> listener.onLeaderboardsPermissionSetSuccess(),
                listener::onLeaderboardsPermissionSetError);
    }

    public void getBreeds(OnBreedLoadedListener listener) {
        if (listener != null) {
            // With no listener nothing is requested.
            enqueue(mApi.getBreeds(null, new HashMap<>()), listener::onBreedLoadedListenerSuccess, listener::onBreedLoadedListenerError);
        }
    }

    // Shares

    public void getInvites(OnInvitesLoadedListener listener) {
        enqueue(mApi.getInvites(), listener::onInvitesLoadedSuccess, listener::onInvitesLoadedError);
    }

    public void getShares(OnSharesLoadedListener listener) {
        enqueue(mApi.getShares(), listener::onSharesLoadedSuccess, listener::onSharesLoadedError);
    }

    public void acceptInvite(RemoteInvite invite, boolean accepted) throws Exception {
        // Blocks the current thread; the invite is answered with the literal "accept" or "reject".
        execute(mApi.acceptInvite(invite.share_id, accepted ? "accept" : "reject"));
    }

    public void share(Beacon beacon, String email, OnInviteSentListener listener) {
        SendShare share = new SendShare();
        share.findster_id = beacon.mRemoteID;
        share.email = email;
        // The email is echoed back to the listener on success.
        enqueue(mApi.invite(share), v -> listener.onInviteSentSuccess(email), listener::onInviteSentError);
    }

    public void removeShare(int shareId, OnShareDeletedListener listener) {
        enqueue(mApi.removeShare(shareId), v -> listener.onShareDeletedSuccess(shareId), listener::onShareDeletedError);
    }

    // Care and NPS

    public void getCareProfileForm(OnCareProfileLoadedListener listener) {
        enqueue(mApi.getCareProfiles(), listener::onCareProfileLoadedSuccess, listener::onCareProfileLoadedError);
    }

    public void updateCareProfileForm(long findsterRid, List<com.torsatia.android.findsterduo.data.remote.careprofile.Response> questions,
                                      OnCareProfileUpdatedListener listener) {
        QuestionReply reply = new QuestionReply();
        reply.findster_id = findsterRid;
        reply.questions = questions;
        enqueue(mApi.updateCareProfile(reply), forms -> {
            FindsterForm match = null;
            // Picks the form for this findster from the returned list. If several match, the last
            // one wins; with none, the listener gets null.
            for (FindsterForm form : forms) {
                if (form.findster_id != null && form.findster_id == findsterRid) match = form;
            }
            listener.onCareProfileUpdatedSuccess(match);
        }, listener::onCareProfileUpdatedError);
    }

    public void createCareQuestions(RemoteCareQuestions questions, OnCareQuestionsCreatedListener listener) {
        // Both callbacks get the sent questions back, so the listener can tell which request
        // finished.
        enqueue(mApi.createCareQuestions(questions), v -> listener.onCareQuestionsCreatedSuccess(questions),
                error -> listener.onCareQuestionsCreatedError(questions, error));
    }

    public void sendNps(int score, String comment, String delay, OnNpsSendListener listener) {
        NpsObject nps = new NpsObject();
        // The account email is read from AccountManager at send time.
        nps.email = dependency(AccountManager.class).getEmail();
        nps.platform = "android";
        nps.delay = delay;
        nps.score = score;
        nps.comment = comment;
        enqueue(mApi.sendNps(nps), listener::onNpsSendSuccess, listener::onNpsSendError);
    }

    /**
     * Stores the answers already given, then calls the listener; on failure it is not called.
     */
    public void getNps(OnNpsGetListener listener) {
        enqueue(mApi.getNps(), list -> {
            Preferences preferences = new Preferences();
            for (NpsObject nps : list) {
                // Only answers with both a delay and a score are stored, keyed by delay.
                if (nps.delay != null && nps.score != null) preferences.setNpsForDay(nps.delay, nps.score);
            }
            // The fetch time is saved in milliseconds, after the answers have been stored.
            preferences.setNpsLatGetTs(new Date().getTime());
            listener.onNpsGetSuccess();
        }, null);
    }
}
