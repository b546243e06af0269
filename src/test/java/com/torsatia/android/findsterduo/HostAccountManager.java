/*
 * Shadows Android's AccountManager under Robolectric so that account lookups and additions go
 * through the app's own authenticator service. Each request builds a Request, a FutureTask-based
 * future that is returned to the caller. answer() completes that future, and its done() hook posts
 * the caller's callback to the handler, or to the main looper when there is none. addAccount finds
 * the service in the app's package that answers the authenticator intent, creates and binds it
 * through Robolectric, and passes on its reply. A reply intent is started from the calling
 * activity; a bundle or an error completes the request.
 */
package com.torsatia.android.findsterduo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

/**
 * The host's part of an account request, which Robolectric's account manager leaves out: as Android
 * does, it finds the account of the type, and to add one binds the authenticator service the
 * manifest declares, starts the screen the authenticator answers from the calling activity, and
 * answers the caller with that screen's result.
 */
@Implements(AccountManager.class)
public class HostAccountManager extends ShadowAccountManager {

    /** Android answers the one account of the type (the app asks for no features), or none. */
    @Implementation
    protected void getAccountByTypeAndFeatures(String accountType, String[] features, AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        Bundle result = new Bundle();
        // Zero accounts or several of the type leave the bundle empty; for example, two accounts
        // give a result with no account name.
        if (accounts.length == 1) {
            result.putString(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type);
        }
        // The future completes before any caller could wait on it, but done() only posts the
        // callback, so the callback runs when the looper is idled.
        new Request(callback, handler).answer(result, null);
    }

    /** Android answers on the main thread when the caller gives no handler. */
    @Implementation
    protected void postToHandler(Handler handler, AccountManagerCallback<Bundle> callback, AccountManagerFuture<Bundle> future) {
        (handler == null ? new Handler(Looper.getMainLooper()) : handler).post(() -> callback.run(future));
    }

    /**
     * The request is returned at once. It is already complete when the authenticator answers
     * inside addAccount with a bundle or an error. When the answer is an intent, that screen is
     * started from the given activity instead.
     */
    @Implementation
    @Override
    protected AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType, String[] requiredFeatures,
                                                      Bundle options, Activity activity, AccountManagerCallback<Bundle> callback, Handler handler) {
        Request request = new Request(callback, handler);
        Application app = RuntimeEnvironment.getApplication();
        // The platform's authenticator base class checks that its caller holds this permission
        // before serving a call.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        // setPackage limits resolution to services declared by this app.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.getPackageName());
        try {
            Class<? extends Service> cls = Class.forName(app.getPackageManager().resolveService(bind, 0).serviceInfo.name).asSubclass(Service.class);
            // create() runs the service's onCreate before onBind. asInterface on a local binder
            // hands back the stub itself, so the calls below run in-process on this thread.
            IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(cls, bind).create().get().onBind(bind));
            authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
                @Override public void onResult(Bundle result) {
                    Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
                    if (intent != null) activity.startActivity(intent);
                    else request.answer(result, null);
                }

                @Override public void onRequestContinued() {
                }

                @Override public void onError(int code, String message) {
                    // Cancellation makes getResult throw OperationCanceledException; any other
                    // error code surfaces as an AuthenticatorException carrying the message.
                    if (code == AccountManager.ERROR_CODE_CANCELED) request.cancel(false);
                    else request.answer(null, new AuthenticatorException(message));
                }
            }, accountType, authTokenType, requiredFeatures, options == null ? new Bundle() : options);
        } catch (ClassNotFoundException | RemoteException e) {
            // A missing service class or a failed call completes the request with that error.
            request.answer(null, new AuthenticatorException(e));
        }
        return request;
    }

    /** The caller's future; its callback runs on the handler, or on the main thread without one. */
    private static class Request extends FutureTask<Bundle> implements AccountManagerFuture<Bundle> {
        private final AccountManagerCallback<Bundle> callback;
        private final Handler handler;

        Request(AccountManagerCallback<Bundle> callback, Handler handler) {
            // The callable stays unused because nothing here calls run(); only set, setException
            // or cancel complete the task.
            super(() -> null);
            this.callback = callback;
            this.handler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
        }

        void answer(Bundle result, Exception error) {
            if (error == null) set(result);
            else setException(error);
        }

        @Override protected void done() {
            // FutureTask calls done() once, whichever way the task completes, so the callback runs
            // once per request.
            if (callback != null) handler.post(() -> callback.run(this));
        }

        @Override public Bundle getResult() throws OperationCanceledException, AuthenticatorException {
            // A null unit makes the call below wait without a time limit.
            return getResult(0, null);
        }

        @Override public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException, AuthenticatorException {
            try {
                return unit == null ? get() : get(timeout, unit);
            } catch (CancellationException e) {
                throw new OperationCanceledException(e);
            } catch (Exception e) {
                // An ExecutionException is unwrapped to the error given to answer(). Timeout and
                // interruption have no cause and are wrapped themselves.
                throw new AuthenticatorException(e.getCause() == null ? e : e.getCause());
            }
        }
    }
}
