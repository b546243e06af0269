/*
 * Wraps the subscription service in a lazily created singleton that sends each request
 * asynchronously and reports the outcome through a listener. The constructor builds one Retrofit
 * client with a Gson date deserializer, 30-second timeouts and the app's interceptors. Its
 * callbacks are posted to the main looper, so every listener method runs on the UI thread. Each
 * public method sends nothing when its listener is null. Otherwise it turns the HTTP outcome into
 * either a success call or an Error value from the two private mappers at the end.
 */
package com.torsatia.android.findsterduo.care;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torsatia.android.findsterduo.App;
import com.torsatia.android.findsterduo.care.listener.OnProductsLoadedListener;
import com.torsatia.android.findsterduo.care.listener.OnProfileLoadedListener;
import com.torsatia.android.findsterduo.care.listener.OnSubscriptionCreatedListener;
import com.torsatia.android.findsterduo.care.listener.OnSubscriptionLoadedListener;
import com.torsatia.android.findsterduo.care.object.RemoteProduct;
import com.torsatia.android.findsterduo.care.object.RemoteProfile;
import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.network.util.DateTypeDeserializer;
import com.torsatia.android.findsterduo.network.util.ResponseInterceptor;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.droidparts.Injector;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class CareClient {

    /**
     * Created on the first call to instance() and kept for the life of the process.
     */
    private static CareClient mInstance;

    private final String TAG = getClass().getSimpleName();
    private CareAPI mApi;

    private CareClient() {

        Context context = Injector.getApplicationContext();
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeDeserializer())
                .create();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.connectTimeout(30, TimeUnit.SECONDS);
        httpClient.readTimeout(30, TimeUnit.SECONDS);

        httpClient.addInterceptor(new ResponseInterceptor());
        ((App) context).addHttpInterceptor(httpClient);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://api-gateway.example/")
                .client(httpClient.build())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        mApi = retrofit.create(CareAPI.class);
    }

    public static CareClient instance() {
        if (mInstance == null) {
            mInstance = new CareClient();
        }
        return mInstance;
    }

    public void createSubscription(final String productId, String tokenId, String packageId, final OnSubscriptionCreatedListener callback) {
        // Without a listener the result could not be reported, so no request is made.
        if (callback == null) {
            return;
        }

        RemoteSubscription subscription = new RemoteSubscription();
        // The token and package ids travel in the JSON body, while the product id goes into the
        // URL path.
        subscription.tokenID = tokenId;
        subscription.packageID = packageId;

        Call<RemoteSubscription> call = mApi.createSubscription(productId, subscription);
        call.enqueue(new Callback<RemoteSubscription>() {

            @Override
            public void onResponse(Call<RemoteSubscription> call, Response<RemoteSubscription> response) {
                if (response.isSuccessful()) {
                    callback.onSubscriptionCreated(productId, response.body());
                } else {
                    callback.onSubscriptionCreatedError(productId, getErrorAsString(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<RemoteSubscription> call, Throwable t) {
                // Transport failures such as timeouts, unreachable hosts or a cancelled call
                // arrive here and are classified by getExceptionMessage.
                callback.onSubscriptionCreatedError(productId, getExceptionMessage(t));
            }
        });
    }

    public void getSubscription(final String productId, final OnSubscriptionLoadedListener callback) {
        if (callback == null) {
            return;
        }

        // A null product id requests all subscriptions instead of one product's.
        Call<RemoteSubscription> call = productId == null ? mApi.getSubscriptions() : mApi.getSubscriptions(productId);
        call.enqueue(new Callback<RemoteSubscription>() {
            @Override
            public void onResponse(Call<RemoteSubscription> call, Response<RemoteSubscription> response) {
                if (response.isSuccessful()) {
                    callback.onSubscriptionLoaded(response.body());
                } else if (response.code() == 404) {
                    callback.onSubscriptionNotFound();
                } else if (response.code() == 402) {
                    callback.onSubscriptionLoadedError(productId, Error.PAYMENT);
                } else {
                    callback.onSubscriptionLoadedError(productId, getErrorAsString(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<RemoteSubscription> call, Throwable t) {
                callback.onSubscriptionLoadedError(productId, getExceptionMessage(t));
            }
        });
    }

    public void getAvailableProducts(final OnProductsLoadedListener callback) {
        if (callback == null) {
            return;
        }

        Call<List<RemoteProduct>> call = mApi.getAvailableProducts();
        call.enqueue(new Callback<List<RemoteProduct>>() {
            @Override
            public void onResponse(Call<List<RemoteProduct>> call, Response<List<RemoteProduct>> response) {
                if (response.isSuccessful()) {
                    callback.onProductsLoadedSuccess(response.body());
                } else {
                    callback.onProductsLoadedError(getErrorAsString(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<List<RemoteProduct>> call, Throwable t) {
                callback.onProductsLoadedError(getExceptionMessage(t));
            }
        });
    }

    public void getProfile(final OnProfileLoadedListener callback) {
        if (callback == null) {
            return;
        }

        Call<RemoteProfile> call = mApi.getProfile();
        call.enqueue(new Callback<RemoteProfile>() {

            @Override
            public void onResponse(Call<RemoteProfile> call, Response<RemoteProfile> response) {
                if (response.isSuccessful()) {
                    RemoteProfile profile = response.body();
                    // A successful status is not enough on its own: an empty body, or a profile
                    // missing its conversation or user id, is reported as DEFAULT.
                    if (profile == null || profile.conversation == null || profile.user_uuid  == null) {
                        Log.e(TAG, "Invalid Profile");
                        callback.onProfileLoadedError(Error.DEFAULT);
                    } else {
                        callback.onProfileLoadedSuccess(response.body());
                    }
                } else {
                    callback.onProfileLoadedError(getErrorAsString(response.errorBody()));
                }
            }

            @Override
            public void onFailure(Call<RemoteProfile> call, Throwable t) {
                callback.onProfileLoadedError(getExceptionMessage(t));
            }
        });
    }

    /**
     * Maps an error response body to an Error; the body is not parsed, so this is always DEFAULT.
     */
    private Error getErrorAsString(final ResponseBody errorBody) {

        return Error.DEFAULT;
    }

    /**
     * Maps a request failure to an Error depending on connectivity and exception type.
     */
    private Error getExceptionMessage(final Throwable t) {

        Log.e(TAG, t.getMessage());
        // Connectivity is checked first, so a timeout or unknown-host failure while offline is
        // reported as NO_CONNECTION, not TIMEOUT.
        if (!ConnectivityUtils.isInternetConnected(Injector.getApplicationContext())) {
            return Error.NO_CONNECTION;
        } else if (t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
            return Error.TIMEOUT;
        } else {
            return Error.DEFAULT;
        }
    }
}
