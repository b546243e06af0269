/*
 * Declares account operations built on RemoteUser: sign-up, email or access-token sign-in, terms
 * acceptance, password reset and token refresh.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.remote.RemoteUser;

public interface AuthenticationListener {
    void userSignUp(RemoteUser remoteUser) throws Exception;

    RemoteUser userSignIn(String email, String password) throws Exception;

    RemoteUser userSignInWithFacebook(String socialAccessToken) throws Exception;

    void acceptTerms(RemoteUser remoteUser) throws Exception;

    void resetPassword(String email) throws Exception;

    /**
     * Declares no checked exceptions, unlike its siblings.
     */
    String refreshToken(RemoteUser remoteUser);
}
