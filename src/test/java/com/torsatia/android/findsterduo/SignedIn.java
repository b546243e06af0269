package com.torsatia.android.findsterduo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.common.util.concurrent.MoreExecutors;
import com.torsatia.android.findsterduo.account.AccountAuthenticator;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.jobs.AccountSyncJob;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.io.Closeable;
import java.util.function.BooleanSupplier;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

import stubserver.StubServer;

/**
 * An account signed in against a StubServer as SignInActivity and SplashActivity do it; the host's
 * part (the authenticator Android reads from the manifest, and its call) is done here.
 */
public final class SignedIn implements Closeable {

    public static final String EMAIL = "ann@example.com";

    public final StubServer server;
    public final long userId;
    public final String accountType;

    public SignedIn() throws Exception {
        Context app = Injector.getApplicationContext();
        // a fresh process has none of the events earlier tests left
        EventBus.clearStickyEvents("trigger.event.session_expired");
        server = new StubServer();
        userId = server.addUser(EMAIL, "secret").get("id").getAsLong();
        new DevPreferences().setApiBaseUrl(server.url());
        // jobs run on the test's thread, so a job is done when it returns
        JobConfig.setExecutorService(MoreExecutors.newDirectExecutorService());
        accountType = app.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(accountType);
        RemoteUser user = AccountManager.sServerAuthenticate.userSignIn(EMAIL, "secret");
        AccountManager accounts = Injector.getDependency(app, AccountManager.class);
        accounts.createAccount(user, "com.torsatia.android.findsterduo.auth.full_access", accountType);
        new Preferences().setDidSignIn(true);
        // SplashActivity asks Android for the token, and Android asks the app's authenticator
        Bundle result = new AccountAuthenticator(app).getAuthToken(null, new Account(EMAIL, accountType),
                "com.torsatia.android.findsterduo.auth.full_access", null);
        accounts.setConnectedAccount(result.getString("authAccount"), result.getString("authtoken"), null, false);
        assertTrue(accounts.getConnectedAccount() != null && user.api_access_token.equals(new AuthPreferences().getToken()));
    }

    /** Asks for a sync as the screens do and runs the scheduled job as the platform job service would. */
    public static void runAccountSync() {
        SyncUtils.TriggerRefresh();
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(AccountSyncJob.TAG).iterator().next();
        JobProxy.Common common = new JobProxy.Common(Injector.getApplicationContext(), new JobCat("test"), request.getJobId());
        common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /** Runs the main looper until the condition holds; calls the app enqueues answer on other threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Override
    public void close() {
        JobConfig.reset();
        server.close();
    }
}
