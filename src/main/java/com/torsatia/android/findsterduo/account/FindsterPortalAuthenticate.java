/*
 * Builds request bodies for the authentication API, runs them through RestClient.execute and turns
 * sign-in answers into a RemoteUser. The returned access token is decoded as a JWT to fill the
 * user and its expiry. refreshToken catches every failure and returns null, which
 * AccountAuthenticator treats as a reason to ask for sign-in again.
 */
package com.torsatia.android.findsterduo.account;

import com.auth0.android.jwt.JWT;
import com.torsatia.android.findsterduo.data.remote.RemoteAccess;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.interfaces.AuthenticationListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.API;
import com.torsatia.android.findsterduo.network.RestClient;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Server sign-in, sign-up, password reset and token refresh; every call blocks, so run it off the
 * main thread. A refused call throws with the server's message.
 */
public class FindsterPortalAuthenticate implements AuthenticationListener {

    /**
     * Taken from the runtime class, so a subclass logs under its own name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Looked up on every call, so it follows whatever RestClient.instance() returns at that
     * moment.
     */
    private static API.Authentication api() {
        return RestClient.instance().getAuthApi();
    }

    @Override
    public void userSignUp(RemoteUser remoteUser) throws Exception {
        // Each field is sent as a plain-text multipart part. text() turns a null field into an
        // empty string, so all four keys are always present.
        Map<String, RequestBody> fields = new HashMap<>();
        fields.put("email", text(remoteUser.email));
        fields.put("first_name", text(remoteUser.first_name));
        fields.put("last_name", text(remoteUser.last_name));
        fields.put("password", text(remoteUser.password));
        // The photo is optional; null is passed when no file is set.
        RestClient.execute(api().signUp(remoteUser.foto == null ? null : RestClient.filePart(remoteUser.foto), fields));
    }

    @Override
    public RemoteUser userSignIn(String email, String password) throws Exception {
        RemoteUser user = new RemoteUser();
        user.email = email;
        // The username field carries the same address as email.
        user.username = email;
        user.password = password;
        return toUser(RestClient.execute(api().signIn(user)));
    }

    @Override
    public RemoteUser userSignInWithFacebook(String socialAccessToken) throws Exception {
        RemoteUser user = new RemoteUser();
        user.access_token = socialAccessToken;
        return toUser(RestClient.execute(api().signInWithFacebook(user)));
    }

    @Override
    public void acceptTerms(RemoteUser remoteUser) throws Exception {
        RestClient.execute(api().acceptTerms("accept", remoteUser.getUser_id()));
    }

    @Override
    public void resetPassword(String email) throws Exception {
        RemoteUser user = new RemoteUser();
        user.email = email;
        RestClient.execute(api().resetPassword(user));
    }

    /**
     * Returns the new access token, or null; a new refresh token is put in remoteUser.
     */
    @Override
    public String refreshToken(RemoteUser remoteUser) {
        RemoteAccess access = new RemoteAccess();
        // Only the refresh field is filled in the request.
        access.refresh = remoteUser.api_refresh_token;
        try {
            access = RestClient.execute(api().refreshToken(access));
        } catch (Exception e) {
            Log.e(TAG, e);
            return null;
        }
        // If the answer has no new refresh token, the old one stays in remoteUser.
        if (access.refresh != null) {
            remoteUser.api_refresh_token = access.refresh;
        }
        // This can be null if the answer carries no access token; getAuthToken treats null or
        // empty as failure.
        return access.access;
    }

    private static RemoteUser toUser(RemoteAccess access) {
        // Decoding throws if access.access is not a well-formed token, so a malformed answer makes
        // the sign-in call fail.
        JWT jwt = new JWT(access.access);
        RemoteUser user = new RemoteUser(jwt);
        user.api_access_token = access.access;
        user.api_refresh_token = access.refresh;
        // The expiry is read from the token's exp claim and is null when that claim is absent.
        user.api_access_token_exp = jwt.getExpiresAt();
        return user;
    }

    private static RequestBody text(String value) {
        // A null value becomes an empty body rather than a missing part.
        return RequestBody.create(MediaType.parse("text/plain"), value == null ? "" : value);
    }
}
