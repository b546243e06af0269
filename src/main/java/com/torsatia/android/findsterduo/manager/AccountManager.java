package com.torsatia.android.findsterduo.manager;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.account.FindsterPortalAuthenticate;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.DBOpenHelper;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.interfaces.AuthenticationListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.io.File;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

/**
 * Class responsible for handling Android Account
 */
public class AccountManager implements Manager {
    /**
     * One shared authenticator for every instance.
     */
    public static final AuthenticationListener sServerAuthenticate = new FindsterPortalAuthenticate();
    protected final String TAG = getClass().getSimpleName();
    private android.accounts.AccountManager mAccountManager;
    private Account mConnectedAccount;
    private String mAuthToken;

    public AccountManager() {
    }

    @Override
    public void init(Context context) {
        // Must run before any other method, since all account access goes through this field.
        mAccountManager = android.accounts.AccountManager.get(context);
    }

    @Override
    public void clear() {
        // Clears only in-memory and app-stored state; the Android account itself is removed
        // separately by deleteAccount.
        mAuthToken = null;
        mConnectedAccount = null;
        AuthPreferences authPreferences = new AuthPreferences();
        authPreferences.setToken(null);
        authPreferences.setRefreshToken(null);
        DBOpenHelper openHelper = (DBOpenHelper) Injector.getDependency(Injector.getApplicationContext(), AbstractDBOpenHelper.class);
        openHelper.clear();
        Preferences preferences = new Preferences();
        preferences.clear();
    }

    /**
     * Check if is available Care for this account
     *
     * @return true if is available
     */
    public boolean hasCareAvailable() {
        String availability = getUserData("ACCOUNT_HAS_CARE");
        if (availability != null) {
            // Any stored value other than "true" (case-insensitive) reads as false.
            return Boolean.parseBoolean(availability);
        }
        return false;
    }

    /**
     * Set availability status for Care
     *
     * @param availability true if is available
     */
    public void changeCareAvailability(boolean availability) {
        setUserData("ACCOUNT_HAS_CARE", Boolean.toString(availability));
    }

    /**
     * Check if the user is Premium(has Care subscription)
     *
     * @return true if is subscribed
     */
    public boolean hasCareSubscription() {
        String subscriptionState = getUserData("ARG_ACCOUNT_HAS_CARE_SUBSCRIPTION");
        if (subscriptionState != null) {
            return Boolean.parseBoolean(subscriptionState);
        }
        return false;
    }

    /**
     * Set Care Subscription status
     *
     * @param hasSubscription true if is subscribed
     */
    public void changeCareSubscriptionStatus(boolean hasSubscription) {
        setUserData("ARG_ACCOUNT_HAS_CARE_SUBSCRIPTION", Boolean.toString(hasSubscription));
        // Kept in step with the stored flag so analytics reports the same subscription state.
        AnalyticsTrackers.getInstance().setUserProperty("Care Subscription", String.valueOf(hasSubscription));
    }

    /**
     * Set CareConversationId if in current session conversation is active
     *
     * @param conversationId conversation ID
     */
    public void setCareConversationId(String conversationId) {
        setUserData("ACCOUNT_ACCOUNT_CARE_CONVERSATION", conversationId);
    }

    /**
     * Get  CareConversationId if in current session conversation is active, otherwise return null
     *
     * @return conversationId or null
     */
    public String getCareConversationId()
    {
        String conversationId = getUserData("ACCOUNT_ACCOUNT_CARE_CONVERSATION");
        // An empty stored id is reported as null, so clearing with "" and with null look the same
        // to callers.
        return (conversationId!=null && conversationId.length()>0) ? conversationId : null;
    }

    /**
     * Return userID
     *
     * @return id
     */
    public String getUserID() {
        String ID = getUserData("ACCOUNT_ID");

        // Falls back to the id kept in AuthPreferences when the account has none, including when
        // no account is connected, since getUserData then returns "".
        if (ID != null && ID.length() != 0)
            return ID;

        AuthPreferences authPreferences = new AuthPreferences();
        return authPreferences.getUserRid();
    }

    public String getEmail() {
        // Returns "" rather than null when no account is connected.
        if (mConnectedAccount == null)
            return "";
        else
            return mConnectedAccount.name;
    }

    /**
     * Get User picture path
     *
     * @return path
     */
    public String getPhotoPath() {
        return getUserData("ACCOUNT_FOTO");
    }

    /**
     * Set User picture path, delete old one if any
     *
     */
    public void setPhotoPath(String path) {
        String oldPath = getPhotoPath();
        // With no connected account getPhotoPath returns "", so this still runs and builds a File
        // from an empty path.
        if (oldPath != null) {
            File oldFile = new File(oldPath);
            oldFile.delete();
        }
        setUserData("ACCOUNT_FOTO", path);
    }

    public boolean isVerified() {
        String verified = getUserData("ACCOUNT_VERIFIED");
        if (verified != null)
            return Boolean.parseBoolean(verified);
        return false;
    }

    public void setVerified(boolean isVerified)
    {
        setUserData("ACCOUNT_VERIFIED", Boolean.toString(isVerified));
    }
    public String getName() {

        if (mConnectedAccount == null)
            return "";
        else
            return mAccountManager.getUserData(mConnectedAccount, "ACCOUNT_FIRST_NAME") + " " + mAccountManager.getUserData(mConnectedAccount, "ACCOUNT_LAST_NAME");
    }

    /**
     * Set User name
     *
     */
    public void setName(String firstName, String lastName) {
        setUserData("ACCOUNT_FIRST_NAME", firstName);
        setUserData("ACCOUNT_LAST_NAME", lastName);
    }

    public Account getConnectedAccount() {
        return mConnectedAccount;
    }

    public String getRefreshToken() {
        return getUserData("ACCOUNT_REFRESH_TOKEN");
    }

    public String getUserData(String key) {
        // Returns "" rather than null with no account, while a missing key on a connected account
        // gives null; callers checking only for null treat these differently.
        if (mConnectedAccount == null)
            return "";
        else
            return mAccountManager.getUserData(mConnectedAccount, key);
    }

    /**
     * Get Token and if don't have it then create new one
     *
     * @param accountType account type
     * @param authTokenType auth token type
     * @param activity activity used to start the authenticator
     * @param callback callback invoked with the result
     */
    public void getTokenForAccountCreateIfNeeded(String accountType, String authTokenType, Activity activity, AccountManagerCallback<Bundle> callback) {
        mAccountManager.getAuthTokenByFeatures(accountType, authTokenType, null, activity, null, null, callback, null);
    }

    /**
     * Set which account is connected in this session
     *
     * @param accountName account name
     * @param authToken auth token of the session
     * @param refreshToken refresh token, or null to keep the stored one
     * @param changeRefreshToken true to store the tokens in the account
     */
    public synchronized void setConnectedAccount(String accountName, String authToken, String refreshToken, boolean changeRefreshToken) {
        // The account type comes from resources, so it must match the type used when the account
        // was created.
        mConnectedAccount = new Account(accountName, ResourceUtils.getString(R.string.account_type));
        mAuthToken = authToken;

        // These reads use the account just assigned above, so the order matters.
        AnalyticsTrackers.getInstance().setUserID(getUserData("ACCOUNT_ID"));
        AnalyticsTrackers.getInstance().setUserEmail(accountName);
        AnalyticsTrackers.getInstance().setUserName(getUserData("ACCOUNT_FIRST_NAME"), getUserData("ACCOUNT_LAST_NAME"));

        AuthPreferences authPreferences = new AuthPreferences();
        authPreferences.setUser(accountName);
        authPreferences.setToken(authToken);
        if (refreshToken != null)
            authPreferences.setRefreshToken(refreshToken);
        else
            authPreferences.setRefreshToken(getRefreshToken());

        authPreferences.setUserRid(getUserData("ACCOUNT_ID"));

        if (changeRefreshToken) {
            mAccountManager.setAuthToken(mConnectedAccount, "com.torsatia.android.findsterduo.auth.full_access", authToken);
            // With changeRefreshToken true and refreshToken null, the stored refresh token is
            // kept.
            if (refreshToken != null)
                setUserData("ACCOUNT_REFRESH_TOKEN", refreshToken);
        }
    }

    /**
     * Create Account with all data
     *
     */
    public void createAccount(RemoteUser user, String authToken, String accountType) {
        Account account = new Account(user.getEmail(), accountType);
        // Returns false if the account already exists, in which case nothing below runs and the
        // stored data stays as it was.
        if (mAccountManager.addAccountExplicitly(account, null, null)) {
            mAccountManager.setAuthToken(account, authToken, user.api_access_token);
            mAccountManager.setUserData(account, "ACCOUNT_FIRST_NAME", user.getFirst_name());
            mAccountManager.setUserData(account, "ACCOUNT_LAST_NAME", user.getLast_name());
            mAccountManager.setUserData(account, "ACCOUNT_ID", String.valueOf(user.getUser_id()));
            mAccountManager.setUserData(account, "ACCOUNT_FOTO", null);
            mAccountManager.setUserData(account, "ACCOUNT_REFRESH_TOKEN", user.api_refresh_token);
            SyncUtils.setSyncAccount(account);
        }

    }

    /**
     * Trigger to invalidate account, and notify all receivers with this action
     */
    public void invalidateAuthToken(String action) {
        Log.e(TAG, "Invalidate Token");

        // Stops the periodic refresh first so it does not run against a token being removed.
        SyncUtils.StopRefresh();

        // Uses mAuthToken before clear sets it to null.
        mAccountManager.invalidateAuthToken(ResourceUtils.getString(R.string.account_type), mAuthToken);
        // Must precede clear, which sets mConnectedAccount to null and would make deleteAccount do
        // nothing.
        deleteAccount();

        clear();

        if ("trigger.event.logout".equals(action))
            AnalyticsTrackers.getInstance().logOut();
        else
            AnalyticsTrackers.getInstance().clearUser();

        // Sticky, so subscribers registering after this call still receive the action.
        EventBus.postEventSticky(action);

    }

    private void setUserData(String key, String data) {
        // Writes made with no connected account are silently dropped.
        if (mConnectedAccount != null)
            mAccountManager.setUserData(mConnectedAccount, key, data);
    }

    private void deleteAccount() {
        if (mConnectedAccount != null)
            mAccountManager.removeAccount(mConnectedAccount, null, null, null);
    }


}
