package com.torsatia.android.findsterduo.network;

import com.torsatia.android.findsterduo.data.remote.RemoteAccess;
import com.torsatia.android.findsterduo.data.remote.RemoteAccount;
import com.torsatia.android.findsterduo.data.remote.RemoteActivity;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelObjectives;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelPlayer;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestions;
import com.torsatia.android.findsterduo.data.remote.RemoteCareQuestionsList;
import com.torsatia.android.findsterduo.data.remote.RemoteDayStats;
import com.torsatia.android.findsterduo.data.remote.RemoteDevice;
import com.torsatia.android.findsterduo.data.remote.RemoteFence;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.data.remote.RemoteGuardian;
import com.torsatia.android.findsterduo.data.remote.RemoteHistory;
import com.torsatia.android.findsterduo.data.remote.RemoteHistoryLocation;
import com.torsatia.android.findsterduo.data.remote.RemoteHomeLocation;
import com.torsatia.android.findsterduo.data.remote.RemoteInvite;
import com.torsatia.android.findsterduo.data.remote.RemoteLeaderboard;
import com.torsatia.android.findsterduo.data.remote.RemoteLocation;
import com.torsatia.android.findsterduo.data.remote.RemotePreferences;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.data.remote.RemoteUserService;
import com.torsatia.android.findsterduo.data.remote.SendShare;
import com.torsatia.android.findsterduo.data.remote.careprofile.FindsterForm;
import com.torsatia.android.findsterduo.data.remote.careprofile.QuestionReply;
import com.torsatia.android.findsterduo.data.remote.firmware.FirmwareObject;
import com.torsatia.android.findsterduo.data.remote.nps.NpsObject;
import com.torsatia.android.findsterduo.data.remote.nps.NpsResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface with the server communication methods.
 */
public interface API {

    /**
     * Get remote user data of the account that is signed into the app.
     */
    @GET("duo/sync/all/")
    Call<RemoteAccount> syncAll();

    /**
     * Get the latest available firmware.
     *
     * @param stage    Firmware stage.
     * @param versions Serials of the locked beacons.
     */
    @GET("https://firmware.tracker.example/api/v2/firmwares/")
    Call<FirmwareObject> getLatestFirmwareAvailable(
            @Query("stage") String stage,
            @Query("serials") String versions);

    /**
     * Get the device's assist file to fasten its GPS connection, online mode.
     *
     * @param latitude         Latitudinal coordinate of a user's GPS signal
     * @param longitude        Longitudinal coordinate of a user's GPS signal
     * @param altitude         User's current altitude.
     * @param positionAccuracy User's device accuracy.
     * @param serials          Serial Number of all locked Findsters. Separated by commas.
     * @return {@link ResponseBody} containing the assisted GPS file.
     */
    @GET("https://assist.tracker.example/v2/online")
    Call<ResponseBody> getAssistFile(
            @Query("lat") Double latitude,
            @Query("lon") Double longitude,
            @Query("alt") Integer altitude,
            @Query("acc") Integer positionAccuracy,
            @Query("serials") String serials);

    /**
     * Get the device's assist file to fasten its GPS connection, offline mode.
     *
     * @return {@link ResponseBody} containing the assisted GPS file.
     */
    @GET("https://assist.tracker.example/v1/offline/")
    Call<ResponseBody> getAssistOffline();

    /**
     * Get the user profile photo.
     *
     * @return {@link ResponseBody} containing the user's photo.
     */
    @GET("duo/profiles/image/")
    Call<ResponseBody> getUserPhoto();

    /**
     * Update the user profile photo.
     * PS: This is a {@link Multipart} request.
     *
     * @param file Multipart file with the photo.
     * @return {@link ResponseBody} containing the user's photo.
     */
    @Multipart
    @PUT("duo/profiles/image/")
    Call<ResponseBody> updateUserPhoto(@Part MultipartBody.Part file);

    /**
     * Get the user's Findster beacons.
     */
    @GET("duo/findsters/")
    Call<List<RemoteFindster>> getBeacons();

    /**
     * Create a Findster beacon.
     *
     * @param data Map of Strings to Request Bodies data.
     * @return {@link RemoteFindster} beacon created.
     */
    @Multipart
    @POST("duo/findsters/")
    Call<RemoteFindster> createBeacon(@PartMap Map<String, RequestBody> data);

    /**
     * Create a Findster beacon.
     *
     * @param data                  Map of Strings to Request Bodies data.
     * @param findsterMultipartFile {@link MultipartBody.Part} with the Findster beacon photo.
     * @return {@link RemoteFindster} beacon created.
     */
    @Multipart
    @POST("duo/findsters/")
    Call<RemoteFindster> createBeacon(@Part MultipartBody.Part findsterMultipartFile,
                                      @PartMap Map<String, RequestBody> data);

    /**
     * Remove a beacon from list.
     *
     * @param findsterId rid of the beacon being deleted.
     */
    @DELETE("duo/findsters/{findster_id}/")
    Call<RemoteFindster> deleteBeacon(@Path("findster_id") long findsterId);

    /**
     * Update beacon information.
     *
     * @param findsterId    rid of the beacon being updated.
     * @param remoteFindster {@link RemoteFindster} containing information to be update.
     * @return {@link RemoteFindster} updated.
     */
    @PATCH("duo/findsters/{findster_id}/")
    @Headers("Content-Type: application/json") //Convenient annotation for default server headers.
    Call<RemoteFindster> updateBeacon(@Path("findster_id") long findsterId, @Body RemoteFindster remoteFindster);

    /**
     * Get beacon data.
     *
     * @param findsterId id of the requested beacon.
     * @return {@link RemoteFindster} representing the beacon data.
     */
    @GET("duo/findsters/{findster_id}/")
    Call<RemoteFindster> getBeacon(@Path("findster_id") long findsterId);

    /**
     * Get beacon location.
     *
     * @param findsterId id of the beacon in which we are looking to.
     * @return {@link RemoteLocation} representing the beacon location.
     */
    @GET("duo/findsters/{findster_id}/location/")
    Call<RemoteLocation> torsaTiaLocation(@Path("findster_id") long findsterId);

    /**
     * Update beacon location.
     *
     * @param findsterId     id of the beacon to be updated.
     * @param remoteLocation {@link RemoteLocation} to be updated.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/findsters/{findster_id}/location/")
    Call<Void> updateFindsterLocation(@Path("findster_id") long findsterId, @Body RemoteLocation remoteLocation);

    /**
     * Update beacon photo.
     *
     * @param findsterId id of the beacon to be updated.
     * @param file       {@link MultipartBody.Part} containing the beacon photo.
     */
    @PUT("duo/findsters/image/")
    @Multipart
    Call<ResponseBody> updateBeaconPhoto(@Query("id") long findsterId, @Part MultipartBody.Part file);

    /**
     * Get beacon photo.
     *
     * @param findsterId id of the beacon which we want its photo.
     * @return {@link ResponseBody} containing the beacon's photo.
     */
    @GET("duo/findsters/image/")
    Call<ResponseBody> getBeaconPhoto(@Query("id") long findsterId);

    /**
     * Change the password of an existing user.
     *
     * @param userId id of the user.
     * @param user   {@link RemoteUser} with the new password.
     * @return {@link ResponseBody} of the server.
     */
    @PUT("v1/users/{userId}/password/")
    @Headers("Content-Type: application/json")
    Call<ResponseBody> changePassword(@Path("userId") String userId, @Body RemoteUser user);

    /**
     * Update the user data.
     *
     * @param user {@link RemoteUser} containing the data to be updated.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/users/")
    Call<ResponseBody> updateUser(@Body RemoteUser user);

    /**
     * Submit information about the user's device.
     *
     * @param remoteDevice {@link RemoteDevice} with the device information.
     */
    @Headers("Content-Type: application/json")
    @POST("duo/users/analytics/")
    Call<Void> sendDeviceInfo(@Body RemoteDevice remoteDevice);

    /**
     * Send the user's time zone.
     *
     * @param user {@link RemoteUser} containing the time zone.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/profiles/timezone/")
    Call<Void> sendTimeZone(@Body RemoteUser user);

    /**
     * Get the user's historical data in a certain date.
     *
     * @param findsterId id of the Findster beacon whose history is requested.
     * @param day        The day to fetch the history for.
     * @param date       The date of the beginning of the data to get from the server.
     */
    @GET("duo/findsters/{findster_id}/history/")
    Call<RemoteHistory> getHistoryForDay(
            @Path("findster_id") long findsterId,
            @Query("d") Integer day,
            @Query("t") String date);

    /**
     * Get historical data for a specific Findster.
     *
     * @param findsterId id of the Findster beacon whose history is requested.
     * @param days       String containing the many days requested, separated by comma
     */
    @GET("duo/findsters/{findster_id}/history/v2/")
    Call<List<RemoteHistoryLocation>> getHistoryForDay(@Path("findster_id") long findsterId, @Query("days") String days);

    /**
     * Get a summary of a Findster data for a specific day.
     *
     * @param findsterId id of the Findster whose data was requested.
     * @param days       String containing the requested days.
     */
    @GET("duo/findsters/{findster_id}/activity/days/v2/")
    Call<List<RemoteDayStats>> getActivityForDay(@Path("findster_id") long findsterId, @Query("days") String days);

    /**
     * Get weekly Findster data.
     *
     * @param findsterId id of the Findster whose data was requested.
     */
    @GET("duo/findsters/{findster_id}/activity/week/")
    Call<RemoteActivity> torsaTiaWeeklyActivity(@Path("findster_id") long findsterId);

    /**
     * Get Findster data for a specific number of past days.
     *
     * @param findsterId id of the Findster whose data was requested.
     * @param days       The number of days.
     */
    @GET("duo/findsters/{findster_id}/activity/days/")
    Call<List<RemoteDayStats>> getActivityForPastDays(@Path("findster_id") long findsterId, @Query("days") int days);


    /**
     * Get a daily history of the Findster beacon.
     *
     * @param findsterId   id of the Findster whose data is being requested.
     * @param numberOfDays Number of days that should be returned.
     */
    @GET("duo/findsters/{findster_id}/get-last-activity-days/")
    Call<List<RemoteDayStats>> torsaTiaDailyHistory(@Path("findster_id") long findsterId,
                                                       @Query("n") int numberOfDays);

    /**
     * Send the user history's data to the server.
     *
     * @param findsterId id of the Findster sending the history.
     * @param remoteData {@link RemoteHistory} containing portion of the user's routes that needs to be synced.
     */
    @Headers("Content-Type: application/json")
    @POST("duo/findsters/{findster_id}/history/")
    Call<Void> sendHistory(@Path("findster_id") long findsterId, @Body RemoteHistory remoteData);

    /**
     * Create the game players.
     */
    @Headers("Content-Type: application/json")
    @POST("duo/findsters/game/")
    Call<Void> createPlayers();


    /**
     * Get the user's available badges.
     *
     * @param findsterId id of the Findster whose badges we want.
     * @param token      Headers sent with the request.
     */
    @GET("duo/findsters/{findsterId}/game/badges/v2/")
    Call<ArrayList<RemoteBadgePlayer>> getBadges(@Path("findsterId") long findsterId, @HeaderMap Map<String, String> token);

    /**
     * Get the user's new available badges.
     *
     * @param findsterId id of the Findster whose badges we want
     */
    @GET("duo/findsters/{findsterId}/game/badges/v2/?new")
    Call<ArrayList<RemoteBadgePlayer>> getNewBadges(@Path("findsterId") long findsterId);

    /**
     * Notify that the badges were already seen.
     *
     * @param findsterId id of the Findster
     * @param badgeId    Id of the seen badge
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/findsters/{findsterId}/game/badges/v2/")
    Call<Void> markNewBadgesAsSeen(@Path("findsterId") long findsterId, @Query("ids") String badgeId);

    /**
     * Get the user's available objectives level.
     *
     * @param findsterId id of the Findster whose objectives we want.
     * @param userId     Headers sent with the request.
     */
    @GET("duo/findsters/{findsterId}/game/level-objectives/")
    Call<RemoteBadgeLevelObjectives> getLevelObjectives(
            @Path("findsterId") long findsterId, @HeaderMap Map<String, String> userId);

    /**
     * Get the user's level data.
     *
     * @param findsterId id of the Findster whose level we want.
     */
    @GET("duo/findsters/{findsterId}/game/level/")
    Call<RemoteBadgeLevelPlayer> getLevel(@Path("findsterId") long findsterId);

    /**
     * Remove NEW label from the provided level.
     *
     * @param findsterId id of the Findster whose level was seen.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/findsters/{findsterId}/game/level/")
    Call<Void> setLevelViewed(@Path("findsterId") long findsterId);

    /**
     * Get the leaderboard data for the user.
     *
     * @param data       Headers sent with the request.
     * @param maxRanking Ranking to request.
     */
    @GET("duo/leaderboard/")
    Call<RemoteLeaderboard> getLeaderboards(@HeaderMap Map<String, String> data, @Query("ranking") Integer maxRanking);

    /**
     * Update the user's leaderboard availability.
     *
     * @param leaderboard
     */
    @PATCH("duo/leaderboard/")
    Call<Void> setLeaderboardPermission(@Body RemoteLeaderboard leaderboard);

    /**
     * Mark the rating dialog as viewed.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/sync/all/")
    Call<Void> setRatingDialogViewed();

    /**
     * Sync the user's preferences.
     *
     * @param preferences {@link RemotePreferences} to be synced.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/users/preferences/")
    Call<Void> syncPreferences(@Body RemotePreferences preferences);

    /**
     * Get the list of all breeds
     *
     * @param petTypeId
     * @param data      Headers sent with the request.
     */
    @GET("duo/breeds/")
    Call<List<RemoteFindsterBreed>> getBreeds(
            @Query("pet_type") Integer petTypeId,
            @HeaderMap Map<String, String> data
    );

    /**
     * Get the list of all {@link FindsterForm}.
     */
    @GET("duo/v2/care/findsters-forms/")
    Call<List<FindsterForm>> getCareProfiles();

    /**
     * Update or create findster profile for the {@link FindsterForm}.
     *
     * @param reply
     */
    @PUT("duo/v2/care/findsters-forms/")
    @Headers("Content-Type: application/json")
    Call<List<FindsterForm>> updateCareProfile(@Body QuestionReply reply);


    /**
     * Get App Share invites that have been sent to the user.
     * Each object refers to an unique share, meaning the same Findster can be shared to multiple people.
     */
    @GET("duo/findsters/shares/invites/")
    Call<List<RemoteInvite>> getInvites();

    /**
     * Get all App Shares sent or received by the user.
     * Each object refers to an unique share, meaning a same Findster can be shared to multiple people.
     */
    @GET("duo/findsters/shares/")
    Call<List<RemoteFindster>> getShares();

    /**
     * Accept an invite to a Findster beacon.
     *
     * @param shareId id of the share to be accepted.
     * @param accept  action to perform on the share.
     */
    @Headers("Content-Type: application/json")
    @PUT("duo/findsters/shares/{id}/")
    Call<Void> acceptInvite(@Path("id") long shareId, @Query("action") String accept);

    /**
     * Create an App Share.
     *
     * @param sendShare {@link SendShare} object containing the share information.
     */
    @Headers("Content-Type: application/json")
    @POST("duo/findsters/shares/")
    Call<Void> invite(@Body SendShare sendShare);

    /**
     * Remove an App Share from list.
     *
     * @param id id of the share to be deleted.
     */
    @DELETE("duo/findsters/shares/{share_id}/")
    Call<Void> removeShare(@Path("share_id") int id);

    /**
     * NPS and telemetry API paths.
     */
    @Headers("Content-Type: application/json")
    @POST("https://nps.tracker.example/nps/v1/response/")
    Call<NpsResponse> sendNps(@Body NpsObject nps);

    /**
     * The absolute URL replaces the Retrofit base URL, so this call goes to the telemetry host.
     * The raw RequestBody is sent as-is, without the JSON converter, and the auth headers are
     * passed per call instead of coming from shared client headers.
     */
    @POST("https://s.tracker.example/v1/telemetry/{object_id}/")
    Call<Void> sendTelemetry(
            @Path("object_id") long objectId,
            @Body RequestBody remoteTelemetryObject,
            @HeaderMap Map<String, String> authHeader);

    /**
     * The absolute URL bypasses the base URL. This reads back the NPS responses that sendNps posts
     * to the same service.
     */
    @GET("https://nps.tracker.example/nps/v1/responses/")
    Call<List<NpsObject>> getNps();

    /**
     * Hub API paths.
     */
    @POST("duo/guardians/")
    @Headers("Content-Type: application/json")
    Call<RemoteGuardian> createHub(@Body RemoteGuardian hub);

    /**
     * PUT sends the whole RemoteGuardian, unlike the PATCH used for beacons. The response carries
     * the guardian as the server stored it.
     */
    @PUT("duo/guardians/{hub_id}/")
    @Headers("Content-Type: application/json")
    Call<RemoteGuardian> updateHub(@Path("hub_id") long id, @Body RemoteGuardian hub);

    /**
     * The server id of the hub goes in the path. The response is parsed as a RemoteGuardian.
     */
    @DELETE("duo/guardians/{hub_id}/")
    Call<RemoteGuardian> deleteHub(@Path("hub_id") long id);

    /**
     * Lists every hub of the signed-in account; no id or query is sent.
     */
    @GET("duo/guardians/")
    Call<List<RemoteGuardian>> getHubs();

    /**
     * Fence API paths.
     */
    @POST("duo/fences/")
    @Headers("Content-Type: application/json")
    Call<RemoteFence> createFence(@Body RemoteFence remoteFence);

    /**
     * Lists all fences of the signed-in account.
     */
    @GET("duo/fences/")
    Call<List<RemoteFence>> getFences();

    /**
     * PUT replaces the fence identified by fenceId with the body. The response is the stored
     * fence.
     */
    @PUT("duo/fences/{fence_id}/")
    @Headers("Content-Type: application/json")
    Call<RemoteFence> updateFence(@Path("fence_id") long fenceId, @Body RemoteFence remoteFence);

    /**
     * Removes the fence by server id. The response is still parsed as a RemoteFence.
     */
    @DELETE("duo/fences/{fence_id}/")
    Call<RemoteFence> deleteFence(@Path("fence_id") long fenceId);

    /**
     * Get the user's home location.
     */
    @GET("duo/users/home-location/")
    Call<RemoteHomeLocation> getHomeLocation();

    /**
     * Set the user's home location.
     */
    @PUT("duo/users/home-location/")
    @Headers("Content-Type: application/json")
    Call<Void> setHomeLocation(@Body RemoteHomeLocation location);

    /**
     * Care Questions API paths.
     */
    @GET("/duo/v1/users/care/questions/")
    Call<RemoteCareQuestionsList> getCareQuestions();

    /**
     * The leading slash makes Retrofit resolve this against the host root, dropping any path
     * segment in the base URL. This differs from the relative "duo/..." paths above. The server
     * returns no body.
     */
    @POST("/duo/v1/users/care/questions/")
    Call<Void> createCareQuestions(@Body RemoteCareQuestions removeFence);

    /**
     * This also uses a root-absolute path, like createCareQuestions. It returns the stored
     * questions.
     */
    @PUT("/duo/v1/users/care/questions/")
    Call<RemoteCareQuestions> updateCareQuestions(@Body RemoteCareQuestions remoteCareQuestions);

    /**
     * Checks whether the user may use the service named by serviceSlug. The user id is a String
     * here, while acceptTerms takes an int.
     */
    @GET("duo/users/{user_id}/service/")
    Call<RemoteUserService> verifyAccessToService(@Path("user_id") String userId, @Query("service_slug") String serviceSlug);

    /**
     * Sign-in, registration and token calls are grouped in a nested interface, so they can be
     * created from a Retrofit instance of their own.
     */
    interface Authentication {
        /**
         * Exchanges the credentials in the RemoteUser for a RemoteAccess holding the tokens.
         */
        @POST("api-token-auth/")
        @Headers("Content-Type: application/json")
        Call<RemoteAccess> signIn(@Body RemoteUser user);

        /**
         * Sends the current RemoteAccess and gets back a refreshed one.
         */
        @POST("api-token-refresh/")
        @Headers("Content-Type: application/json")
        Call<RemoteAccess> refreshToken(@Body RemoteAccess user);

        /**
         * Both values travel as query parameters; there is no body.
         */
        @PUT("authenticate/terms/")
        Call<Void> acceptTerms(@Query("action") String userKey, @Query("user_id") int userId);


        /**
         * Multipart registration: one file part plus text fields keyed by name in the part map.
         */
        @Multipart
        @POST("register/")
        Call<Void> signUp(@Part MultipartBody.Part file, @PartMap() Map<String, RequestBody> userFields);

        /**
         * The token is sent only in the per-call header map; the JSON content type is declared
         * even though the request has no body.
         */
        @POST("duo/authenticate/jwt/")
        @Headers("Content-Type: application/json")
        Call<RemoteAccess> revalidateToken(@HeaderMap Map<String, String> accessToken);

        /**
         * Signs in with the Facebook data carried in the RemoteUser and returns RemoteAccess
         * tokens like signIn.
         */
        @POST("duo/authenticate/facebook/v2/")
        @Headers("Content-Type: application/json")
        Call<RemoteAccess> signInWithFacebook(@Body RemoteUser user);

        /**
         * Requests a password reset for the account described by the RemoteUser; no body is
         * returned.
         */
        @POST("password_reset/")
        @Headers("Content-Type: application/json")
        Call<Void> resetPassword(@Body RemoteUser user);
    }

}
