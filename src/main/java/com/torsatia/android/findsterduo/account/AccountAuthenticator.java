/*
 * Implements the Android account authenticator for the app's account type. Both addAccount and
 * getAuthToken can end in signIn, which returns a Bundle whose Intent the system launches.
 * getAuthToken first tries the cached token, then a refresh through FindsterPortalAuthenticate
 * using the refresh token kept as account user data. hasFeatures reports no features, and
 * editProperties throws.
 */
package com.torsatia.android.findsterduo.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.activity.auth.SignInActivity;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;

/**
 * The app's account type: adding an account opens SignInActivity; a token request answers the
 * stored token, or a refreshed one, or asks to sign in again.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public AccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        return signIn(response, accountType, authTokenType, null);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        AccountManager accountManager = AccountManager.get(mContext);
        // peekAuthToken reads only the cached token and returns null when none is cached or it was
        // invalidated.
        String token = accountManager.peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            RemoteUser user = new RemoteUser();
            // The refresh token lives in account user data under this key. refreshToken may
            // replace it inside user.
            user.api_refresh_token = accountManager.getUserData(account, "ACCOUNT_REFRESH_TOKEN");
            if (user.api_refresh_token != null) {
                // This blocks on the network and returns null on any failure, so a dead refresh
                // token leads to sign-in.
                token = new FindsterPortalAuthenticate().refreshToken(user);
            }
            if (token != null) {
                // Both values are stored. Writing the refresh token back keeps a rotated one; if
                // the server did not rotate it, the same value is rewritten.
                accountManager.setAuthToken(account, authTokenType, token);
                accountManager.setUserData(account, "ACCOUNT_REFRESH_TOKEN", user.api_refresh_token);
            }
        }
        // Reached when there was no cached token and either no refresh token existed or the
        // refresh gave null or an empty string. The account name goes to SignInActivity as the
        // e-mail extra.
        if (TextUtils.isEmpty(token)) {
            return signIn(response, account.type, authTokenType, account.name);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    /**
     * email is null when a new account is being added. The response travels inside the intent so
     * the sign-in screen can report its result back to the original caller.
     */
    private Bundle signIn(AccountAuthenticatorResponse response, String accountType, String authTokenType, String email) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_EMAIL", email);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        // The token type string doubles as its own display label.
        return authTokenType;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // Every feature query answers false, so callers filtering accounts by feature match none.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
