/*
 * Entry screen that gets an auth token for the app's account type, creating an account if needed,
 * and records it as the connected account. It then runs a background sync and device reporting
 * and learns care's availability and subscription from the care gateway before opening the home
 * screen or returning to whoever called it. Notification extras in the launching intent become
 * sticky bus events and an analytics click event, both at creation and for later intents. Control
 * flows getTokenForAccount → sync → loadCare → startMain → exit; a token error ends in a popup
 * whose button exits canceled. Back is ignored, so the screen only closes through exit.
 */
package com.torsatia.android.findsterduo.activity.auth;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.care.CareClient;
import com.torsatia.android.findsterduo.care.listener.OnProductsLoadedListener;
import com.torsatia.android.findsterduo.care.listener.OnSubscriptionLoadedListener;
import com.torsatia.android.findsterduo.care.object.RemoteProduct;
import com.torsatia.android.findsterduo.care.object.RemoteSubscription;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.Error;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.network.sync.SyncAdapter;
import com.torsatia.android.findsterduo.ui.ProgressDialog;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;

import java.io.IOException;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class SplashActivity extends AppCompatActivity {

    private ProgressDialog progressDialog;
    private boolean careNotificationClicked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent's extras are handled the same way as later intents.
        onNewIntent(getIntent());
        // Also on recreation, as the earlier instance's flow ends only that instance.
        getTokenForAccount();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();

        if (extras != null) {
            // Posted in startMain, once the home screen is on its way, so the chat opens on top of it.
            if ("intercom".equals(extras.getString("key"))) {
                careNotificationClicked = true;
            }

            String action = null;
            String label = null;

            // The label comes from "type", and only when a label is present is a click event
            // tracked.
            if (extras.containsKey("type")) {
                label = extras.getString("type");
                GamePushNotification gamePushNotification = new GamePushNotification(extras, true);
                if (gamePushNotification.isValidGameNotification()) {
                    EventBus.postEventSticky("trigger.event.game.new_notification", gamePushNotification);
                }
            }

            // "message" is preferred; "gcm.notification.body" is used only when it is absent.
            if (extras.containsKey("message")) {
                action = extras.getString("message");
            } else if (extras.containsKey("gcm.notification.body")) {
                action = extras.getString("gcm.notification.body");
            }

            // Example: extras type=X and message=Y produce an event with category click, action
            // notification, label X and property message=Y. With a message but no type, nothing is
            // tracked.
            if (label != null) {
                // PUSH NOTIFICATION CLICK
                AnalyticsBuilder builder = new AnalyticsBuilder("");
                builder.setCategory("click");
                builder.setAction("notification");
                builder.setLabel(label);
                if (action != null) {
                    builder.setProperty("message", action);
                }
                AnalyticsTrackers.getInstance().trackEvent(builder.get());
            }
        }
    }

    private void getTokenForAccount() {

        AccountManager accountManager = Injector.getDependency(getApplicationContext(), AccountManager.class);
        accountManager.getTokenForAccountCreateIfNeeded(
                ResourceUtils.getString(R.string.account_type),
                "com.torsatia.android.findsterduo.auth.full_access",
                this,
                future -> {
                    // A canceled request exits quietly, with no popup.
                    if (future.isCancelled()) {
                        exit(RESULT_CANCELED);
                        return;
                    }
                    Bundle result = null;
                    // On any of the three exceptions, result stays null, so a popup is shown, no
                    // sync runs, and the popup's button later exits canceled.
                    try {
                        result = future.getResult();
                    } catch (AuthenticatorException e) {
                        Log.e(e);
                        showPopup(e.getMessage());
                    } catch (IOException e) {
                        Log.e(e);
                        showPopup(e.getMessage());
                    } catch (OperationCanceledException e) {
                        Log.e(e);
                        showPopup(e.getMessage());
                    }
                    if (result != null) {
                        // "authtoken" and "authAccount" are the values of Android AccountManager's
                        // KEY_AUTHTOKEN and KEY_ACCOUNT_NAME result keys.
                        String authToken = result.getString("authtoken");
                        String accountEmail = result.getString("authAccount");
                        accountManager.setConnectedAccount(accountEmail, authToken, null, false);
                        // The stored sign-in flag decides whether a full sync runs and whether
                        // progress is shown.
                        sync(new Preferences().didSignIn());
                    }
                });
    }

    private void sync(boolean didSignIn) {
        if (didSignIn) {
            showProgress();
        }
        new SimpleAsyncTask<Void>(this, null) {
            @Override
            protected Void onExecute() {
                if (didSignIn) {
                    // The full sync runs before device info and time zone are sent; an exception
                    // from any step skips the rest and goes to onPostExecuteFailure.
                    new SyncAdapter(SplashActivity.this).sync(new SyncResult(), true);
                }
                // Send device info
                RestClient.instance().sendDeviceInfo();
                //Send Time Zone
                RestClient.instance().sendTimeZone();
                return null;
            }

            @Override
            protected void onPostExecuteSuccess(Void aVoid) {
                hideProgress();
                loadCare();
            }

            @Override
            protected void onPostExecuteFailure(Exception e) {
                // A failure is only logged, and the flow still continues to the main screen.
                Log.e(e);
                hideProgress();
                loadCare();
            }
        }.execute();
    }

    /**
     * Care is available where the gateway lists products, and the account's subscription is the
     * gateway's; the home screen's care row and introduction and the care profile rows read both.
     * Care once known introduces itself until the care screen is seen. A failed answer keeps what
     * was known, and the flow goes on either way.
     */
    private void loadCare() {
        AccountManager accountManager = Injector.getDependency(getApplicationContext(), AccountManager.class);
        OnSubscriptionLoadedListener subscriptionListener = new OnSubscriptionLoadedListener() {
            @Override
            public void onSubscriptionLoaded(RemoteSubscription subscription) {
                accountManager.changeCareSubscriptionStatus(true);
                loaded();
            }

            @Override
            public void onSubscriptionNotFound() {
                accountManager.changeCareSubscriptionStatus(false);
                loaded();
            }

            @Override
            public void onSubscriptionLoadedError(String id, Error error) {
                loaded();
            }

            private void loaded() {
                if (accountManager.hasCareAvailable() || accountManager.hasCareSubscription()) {
                    new Preferences().introduceCare();
                }
                startMain();
            }
        };
        CareClient.instance().getAvailableProducts(new OnProductsLoadedListener() {
            @Override
            public void onProductsLoadedSuccess(List<RemoteProduct> products) {
                accountManager.changeCareAvailability(!products.isEmpty());
                CareClient.instance().getSubscription(null, subscriptionListener);
            }

            @Override
            public void onProductsLoadedError(Error error) {
                CareClient.instance().getSubscription(null, subscriptionListener);
            }
        });
    }

    private void startMain() {
        // When started for a result, as start() does, the activity just returns RESULT_OK to the
        // caller; otherwise it opens the home screen in a new task.
        if (getCallingActivity() == null) {
            Intent mainActivityIntent = new Intent(this, HomeActivity.class);
            mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivityIntent);
        }
        // Sticky, so the screen that takes it (the old home, the new one or the caller) opens the
        // care chat above the home screen.
        if (careNotificationClicked) {
            EventBus.postEventSticky("trigger.event.care.notification_clicked");
        }
        exit(RESULT_OK);
    }

    private void showPopup(String msg) {
        ShowDialogUtil.showOkDialog(this,
                "Error",
                msg,
                (dialog, which) -> exit(RESULT_CANCELED));
    }

    private void showProgress() {
        // Shown only when the dialog is first created; hideProgress nulls it, so the next call
        // builds a fresh one.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Skipped while finishing, which also leaves the field set.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void exit(int result) {
        setResult(result);
        finish();
    }

    /**
     * A null sender is ignored; the result comes back to the sender's onActivityResult under
     * requestCode.
     */
    public static void start(BaseActivity sender, int requestCode) {
        if (sender == null) {
            return;
        }
        Intent i = new Intent(sender, SplashActivity.class);
        sender.startActivityForResult(i, requestCode);
    }

    /**
     * Left empty so back cannot leave the screen while the token and sync flow is running.
     */
    @Override
    public void onBackPressed() {
    }
}
