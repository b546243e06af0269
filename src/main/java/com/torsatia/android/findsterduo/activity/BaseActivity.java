/*
 * Base for the app's screens. On create it installs a custom-typeface view factory, reports
 * lifecycle and screen views to analytics, and opens the splash screen for a result when no
 * account is connected. Subclasses call setContentView, which injects dependencies and wires an
 * optional toolbar whose spinner, switch, progress view, image and title are toggled so that one
 * of them shows at a time. Between onStart and onStop the activity receives annotated bus events
 * and turns them into dialogs, alerts or new screens. onResume schedules a start command to the
 * background service, and onPause either cancels that pending start or sends a stop. Every touch
 * also passes through a tap detector that finds the touched view for click analytics.
 */
package com.torsatia.android.findsterduo.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.LayoutRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cat.ppicas.customtypeface.CustomTypeface;
import cat.ppicas.customtypeface.CustomTypefaceFactory;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.auth.SplashActivity;
import com.torsatia.android.findsterduo.activity.care.CareActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.fragment.permission.RequirementsFragment;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.helper.PopupState;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.interfaces.ChangeTitleListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.service.MainService;
import com.torsatia.android.findsterduo.utils.PointerArray;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.polyak.iconswitch.IconSwitch;
import com.rey.material.widget.ProgressView;
import com.tapadoo.alerter.Alerter;

import java.util.Locale;
import java.util.Objects;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

public abstract class BaseActivity extends AppCompatActivity implements ChangeTitleListener, MediaPlayer.OnCompletionListener, View.OnClickListener {

  /**
   * TAG is per instance, so log lines carry the concrete subclass's simple name rather than
   * BaseActivity.
   */
  protected final String TAG = getClass().getSimpleName();
  /**
   * Request code for the splash screen launched from onCreate; its result is checked in
   * onActivityResult.
   */
  private static final int REQUEST_ACCOUNT = 101;
  protected Spinner mSpinner;
  protected IconSwitch mSwitch;
  protected ProgressView mToolbarProgressView;
  private TextView mTitle;
  private ImageView mLettering;

  protected Toolbar mToolbar;
  private ProgressDialog progressDialog;
  /**
   * Non-null while the delayed start from onResume is pending, and also after onPause has
   * cancelled it; changeServiceState reads it to tell those cases from a start that was already
   * sent.
   */
  private Handler mStartServiceHandler;
  protected Handler mHandler;

  /**
   * When true, onCreate reports screenName() as a screen view; subclasses that return false never
   * have their name reported.
   */
  public abstract boolean trackScreenView();

  public abstract String screenName();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The factory is set before super.onCreate because a LayoutInflater accepts only one factory
    // and AppCompat installs its own during onCreate; set afterwards, this call would throw.
    getLayoutInflater().setFactory(new CustomTypefaceFactory(this, CustomTypeface.getInstance()));
    super.onCreate(savedInstanceState);

    mHandler = new Handler();
    AnalyticsTrackers.getInstance().notifyActivityCreated(this);
    if (trackScreenView()) {
      AnalyticsTrackers.getInstance().trackScreenView(screenName());
    }

    MixpanelAPI.getInstance(this, "YOUR_MIXPANEL_TOKEN")
        .getPeople().showNotificationIfAvailable(this);

    AccountManager mAccountManager = Injector.getDependency(this,
        AccountManager.class);

    // Without an account the splash screen runs for a result. This activity keeps being created
    // and only finishes if that result is not RESULT_OK.
    if (mAccountManager.getConnectedAccount() == null) {
      SplashActivity.start(this, REQUEST_ACCOUNT);
    }
  }

  @Override
  public void setContentView(@LayoutRes int layoutResId) {
    super.setContentView(layoutResId);
    // Injection runs after the layout is set so that the views it resolves already exist.
    Injector.inject(this);

    mToolbar = findViewById(R.id.toolbar);
    if (mToolbar != null) {
      setSupportActionBar(mToolbar);
      mToolbar.setTitleTextColor(Color.WHITE);

      // The built-in title is blanked; when the layout has a custom title view, changeTitle puts
      // the text there. The optional widgets below all start hidden, and each show method makes
      // its own widget visible.
      Objects.requireNonNull(getSupportActionBar()).setTitle("");
      mSpinner = mToolbar.findViewById(R.id.toolbar_spinner);
      if (mSpinner != null) mSpinner.setVisibility(View.GONE);

      mSwitch = mToolbar.findViewById(R.id.toolbar_switch);
      if (mSwitch != null) mSwitch.setVisibility(View.GONE);

      mToolbarProgressView = mToolbar.findViewById(R.id.toolbar_progress);
      if (mToolbarProgressView != null) mToolbarProgressView.setVisibility(View.GONE);

      mLettering = mToolbar.findViewById(R.id.toolbar_image);
      if (mLettering != null) {
        mLettering.setVisibility(View.GONE);
      }

      mTitle = mToolbar.findViewById(R.id.toolbar_title);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsTrackers.getInstance().notifyActivityStarted(this);

    EventBus.registerAnnotatedReceiver(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    AnalyticsTrackers.getInstance().notifyActivityResumed(this);

    // The start is delayed 300 ms and the handler is kept so that a pause inside that window can
    // cancel it instead of sending a stop. Clearing the field when the runnable runs tells
    // changeServiceState that the start was already sent.
    mStartServiceHandler = new Handler();
    mStartServiceHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        mStartServiceHandler = null;
        MainService.start(BaseActivity.this, "command_start");
      }
    }, 300);
  }

  @Override
  protected void onPause() {
    super.onPause();
    AnalyticsTrackers.getInstance().notifyActivityPaused(this);

    // Example: a resume followed by a pause 100 ms later cancels the pending start and sends
    // nothing; a pause after 500 ms finds the field null and sends "command_stop".
    changeServiceState("command_stop");
  }

  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsTrackers.getInstance().notifyActivityStopped(this);

    // Paired with the registration in onStart, so bus handlers fire only while the activity is
    // started.
    EventBus.unregisterAnnotatedReceiver(this);
  }

  @Override
  protected void onDestroy() {
    // Dismisses the progress dialog, if it is showing, before the window goes away.
    hideProgress();
    AnalyticsTrackers.getInstance().notifyActivityDestroyed(this);

    super.onDestroy();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent motionEvent) {
    // Every touch is first fed to the tap detector; the event then dispatches normally and its
    // result is returned unchanged.
    trackEvent(motionEvent);
    return super.dispatchTouchEvent(motionEvent);
  }

  @Override
  public void changeTitle(String title) {

    // With a custom title view, the other toolbar widgets are hidden so only the title shows;
    // without one, the text falls back to the action bar title. Nothing happens when no action bar
    // was set.
    if (getSupportActionBar() != null) {
      if (mTitle != null) {
        if (mSpinner != null) mSpinner.setVisibility(View.GONE);
        if (mSwitch != null) mSwitch.setVisibility(View.GONE);
        if (mToolbarProgressView != null) mToolbarProgressView.setVisibility(View.GONE);
        if (mLettering != null) mLettering.setVisibility(View.GONE);
        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(title);
      } else {
        getSupportActionBar().setTitle(title);
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Shared click handler for popup buttons; subclasses that override onClick pass unknown ids
    // here. The close and offline buttons only remove the popup fragment, while the care button
    // first opens the monthly plan screen.
    switch (view.getId()) {
      case R.id.close_popup_fragment:
      case R.id.no_internet_button:
        removeFragment("sample_dialog_fragment");
        break;
      case R.id.introducing_care_button:
        CareActivity.start(this, CareActivity.Screen.MONTHLY_PLAN);
        removeFragment("sample_dialog_fragment");
        break;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_ACCOUNT:
        // Any result other than RESULT_OK, including the user backing out of the splash screen,
        // logs the failure and finishes this screen.
        if (resultCode != RESULT_OK) {
          Log.e(TAG, new Exception(("Could not load account")));
          finish();
        }
        break;
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * If the delayed start is still pending or was already cancelled, the handler is non-null and
   * the pending start is removed without sending anything. Otherwise the command goes straight to
   * the service.
   */
  protected void changeServiceState(String command) {
    if (mStartServiceHandler == null) {
      MainService.start(this, command);
    } else {
      mStartServiceHandler.removeCallbacksAndMessages(null);
    }
  }

  public void showBackButton() {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setDisplayShowHomeEnabled(true);
      getSupportActionBar().setHomeAsUpIndicator(R.drawable.back);
    }
  }

  public Spinner getSpinner() {
    return mSpinner;
  }

  public void showSpinner() {
    // Shows the spinner in place of the title. It needs the action bar, the title and the spinner
    // all present; otherwise it does nothing.
    if (getSupportActionBar() != null && mTitle != null && mSpinner != null) {
      mSpinner.setVisibility(View.VISIBLE);
      mTitle.setVisibility(View.GONE);
    }
  }

  /**
   * Shows the image and hides every other toolbar widget. Unlike changeTitle, it does not need an
   * action bar.
   */
  public void showLettering(int resource) {
    if (mLettering != null) {
      mLettering.setVisibility(View.VISIBLE);
      mLettering.setImageResource(resource);
    }
    if (mTitle != null) {
      mTitle.setVisibility(View.GONE);
    }
    if (mSpinner != null) {
      mSpinner.setVisibility(View.GONE);
    }
    if (mSwitch != null) {
      mSwitch.setVisibility(View.GONE);
    }
    if (mToolbarProgressView != null) {
      mToolbarProgressView.setVisibility(View.GONE);
    }
  }

  public void showSwitch() {
    if (getSupportActionBar() != null && mSwitch != null) {
      mSwitch.setVisibility(View.VISIBLE);
    }
  }

  public void showToolbarProgress() {
    if (mToolbarProgressView != null) {
      // start() begins the animation; hideToolbarProgress stops it before hiding the view.
      mToolbarProgressView.setVisibility(View.VISIBLE);
      mToolbarProgressView.start();
    }
  }

  public void hideToolbarProgress() {
    if (mToolbarProgressView != null) {
      mToolbarProgressView.stop();
      mToolbarProgressView.setVisibility(View.GONE);
    }
  }

  protected void replaceFragment(Fragment fr, boolean addToBackStack, int containerId) {
    // The fragment's class name serves as both its tag and its back-stack name, so
    // findFragmentByTag with that class name finds it.
    String tag = fr.getClass().getName();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(containerId, fr, tag);
    if (addToBackStack) {
      ft.addToBackStack(tag);
    }
    // commitAllowingStateLoss lets the swap happen even after state was saved, at the cost of
    // losing it if the activity is restored. The options menu is then rebuilt for the new
    // fragment.
    ft.commitAllowingStateLoss();
    invalidateOptionsMenu();
  }

  protected void removeFragment(String tag) {
    FragmentManager fm = getSupportFragmentManager();
    Fragment f = fm.findFragmentByTag(tag);
    // A tag with no matching fragment does nothing.
    if (f != null) {
      FragmentTransaction ft = fm.beginTransaction();
      ft.remove(f);
      ft.commit();
    }
  }

  public void showProgress(String txtProgress) {
    showProgress(false, "", txtProgress);
  }

  public void showProgress() {
    showProgress(false, "", "Please wait ...");
  }

  public void showProgress(boolean isCancelable, String title, String txtProgress) {
    // The dialog is built once and reused. isCancelable only applies on that first call, while the
    // title and message are updated on every call.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this, R.style.Theme_AlertDialog);
      progressDialog.setIndeterminate(true);
      progressDialog.setCancelable(isCancelable);
    }
    progressDialog.setTitle(title);
    progressDialog.setMessage(txtProgress);

    progressDialog.show();
  }

  public boolean isLoading() {
    return progressDialog != null && progressDialog.isShowing();
  }

  public void hideProgress() {
    if (isLoading()) {
      // Cancelling keeps the dialog object, so the next showProgress reuses it.
      progressDialog.cancel();
    }
  }

  @ReceiveEvents(name = {"trigger.event.notification.findster.walk_stopped_turned_off",
      "trigger.event.notification.findster.walk_stopped_charging"})
  protected void walkStopped(final String eventName, final Beacon beacon) {
    // Each handler clears its sticky event first so that the bus does not hand it again to a
    // receiver that registers later, such as the next screen.
    EventBus.clearStickyEvents(eventName);

    ChangeStatusDialog dialog = new ChangeStatusDialog();
    // Only the two subscribed names reach here, and each picks the popup state the dialog shows
    // for the beacon.
    if (eventName.equals("trigger.event.notification.findster.walk_stopped_turned_off")) {
      dialog.show(getSupportFragmentManager(), beacon, PopupState.WALK_STOPPED_FINDSTER_TURNED_OFF, null);
    } else if (eventName.equals("trigger.event.notification.findster.walk_stopped_charging")) {
      dialog.show(getSupportFragmentManager(), beacon, PopupState.WALK_STOPPED_FINDSTER_CHARGING, null);
    }
  }

  @ReceiveEvents(name = {"trigger.event.logout", "trigger.event.session_expired"})
  protected void logOut(final String eventName) {
    // Every started screen receives this event, so a logout or an expired session closes them all.
    finish();
  }

  @ReceiveEvents(name = {"trigger.event.error.guardian.invalid_secret", "trigger.event.error.device.boot_mode"})
  protected void showError(final String eventName, final Object data) {
    EventBus.clearStickyEvents(eventName);

    switch (eventName) {
      case "trigger.event.error.guardian.invalid_secret":
        // The payload is cast to the device type; a null payload is passed on as null.
        AlertActivity.startInvalidSecretScreen(this, data != null ? (BluetoohFindsterDevice) data : null);
        break;
      case "trigger.event.error.device.boot_mode":
        AlertActivity.startBootModeScreen(this, data != null ? (BluetoohFindsterDevice) data : null);
        break;
    }
  }

  @ReceiveEvents(name = {"trigger.event.new_notification", "trigger.event.care.new_message"})
  protected void onNewNotification(final String eventName, final Notification data) {
    EventBus.clearStickyEvents(eventName);

    // The common alert style is built first, and the event name then sets the title source and
    // what a tap opens. A new notification uses its own title and opens the notification screen,
    // passing 3. A care message uses its type's title and opens the care screen.
    Alerter alerter = Alerter.create(this)
        .setDuration(3000)
        .enableIconPulse(false)
        .setIcon(data.getType().icon())
        .setIconColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY)
        .setTitleAppearance(R.style.InAppMessageTitle)
        .setTextAppearance(R.style.InAppMessageMessage)
        .setBackgroundColorRes(R.color.white);
    switch (eventName) {
      case "trigger.event.new_notification":
        alerter.setTitle(data.getTitle())
            .setText(data.getMessage())
            .setOnClickListener(view -> NotificationActivity.start(BaseActivity.this, 3));
        break;
      case "trigger.event.care.new_message":
        alerter.setTitle(data.getType().notificationTitle())
            .setText(data.getMessage())
            .setOnClickListener(view -> {
              CareActivity.start(BaseActivity.this);
              AnalyticsTrackers.getInstance().trackClick("notification", "care_message_in_app");
            });
        break;
    }
    alerter.show();
    // The sound plays after the alert is shown; any failure from the ringtone is logged and does
    // not affect the alert.
    try {
      Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), data.getType().sound());
      r.play();
    } catch (Exception e) {
      Log.e(TAG, e);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Frees the player as soon as its playback completes.
    mp.release();
  }

  @ReceiveEvents(name = "trigger.event.game.new_notification")
  protected void newGameNotification(final String eventName, final GamePushNotification pushNotification) {
    // Only pushes flagged as coming from a notification are consumed; any other push is left on
    // the bus untouched.
    if (pushNotification != null && pushNotification.isFromNotification()) {
      EventBus.clearStickyEvents(eventName);

      pushNotification.showActivity(this);
    }
  }

  @ReceiveEvents(name = "trigger.event.care.notification_clicked")
  protected void careNotificationClicked(final String eventName) {
    EventBus.clearStickyEvents(eventName);

    CareActivity.start(BaseActivity.this);
    AnalyticsTrackers.getInstance().trackClick("notification", "care_message_push");
  }

  @ReceiveEvents(name = "trigger.event.app.low_power.cannot_change")
  protected void lowPowerModeStateChanged(final String eventName, final Beacon beacon) {
    EventBus.clearStickyEvents(eventName);

    switch (eventName) {
      case "trigger.event.app.low_power.cannot_change":
        Preferences preferences = new Preferences();
        // With no preference set, nothing is shown. Otherwise the title is filled with "on" for
        // ALWAYS_ENABLE and "off" for any other set mode.
        if (preferences.getLowPowerMode() != Preferences.LowPowerMode.NOT_SET) {
          ShowDialogUtil.showOkDialog(this, String.format(Locale.US,
              ResourceUtils.getString(R.string.low_power_mode_option_change_error_title),
              preferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE ? "on" : "off"),
              ResourceUtils.getString(R.string.low_power_mode_option_change_error_description),
              ResourceUtils.getString(R.string.button_got_it));
        }
        break;
    }
  }

  @ReceiveEvents(name = "trigger.event.app.state_changed")
  protected void appStateChanged(final String eventName, final boolean hasToShow) {
    // The permissions screen opens only when the event asks for it and a required permission is
    // missing.
    if (hasToShow && !RequirementsFragment.hasRequiredPermissions(this)) {
      PermissionsActivity.start(this);
    }
  }

  protected void navigateToParent(Class<?> cls) {
    Intent intent = new Intent(this, cls);
    // CLEAR_TOP reuses an existing instance of the target in the task and finishes the activities
    // above it; this activity is finished as well.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    finish();
  }

  public boolean isFinished() {
    // True from the moment finishing starts, and also once the activity is destroyed.
    return isFinishing() || isDestroyed();
  }

  protected void changeStatusBarColor(@ColorInt int color) {
    Window window = getWindow();
    // The flag lets the window draw the status bar background; without it, setStatusBarColor has
    // no effect.
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    window.setStatusBarColor(color);
  }

  private void trackEvent(MotionEvent ev) {
    // Raw coordinates are screen-based and drive tap detection and hit testing, while each pointer
    // stored in PointerArray uses the view-relative getX and getY.
    int x = (int) ev.getRawX();
    int y = (int) ev.getRawY();

    PointerArray.Pointer[] pointers = new PointerArray.Pointer[ev.getPointerCount()];
    for (int i = 0; i < ev.getPointerCount(); i++) {
      pointers[i] = new PointerArray.Pointer((int) ev.getX(i), (int) ev.getY(i));
    }
    PointerArray.getInstance().setPointers(pointers);

    // A tap is a down and an up no more than 5 px apart on each axis. Example: a down at (100,
    // 200) and an up at (103, 197) differ by 3 and 3, so the view under the finger is reported; an
    // up at (107, 200) differs by 7 and nothing is reported.
    if (ev.getAction() == MotionEvent.ACTION_DOWN) {
      downX = x;
      downY = y;
    } else if (ev.getAction() == MotionEvent.ACTION_UP) {
      if (Math.abs(downX - x) <= 5 && Math.abs(downY - y) <= 5) {
        View clickedView = getView(getWindow().getDecorView(), x, y);
        AnalyticsTrackers.getInstance().notifyActivityClickEvent(this, clickedView);
      }
    }
  }

  /**
   * The last ACTION_DOWN position, kept between events so it can be compared on ACTION_UP.
   */
  private int downX;
  private int downY;

  /**
   * Finds the deepest view whose screen bounds hold the point.
   */
  private View getView(View parent, int x, int y) {
    View view = null;

    int[] location = new int[2];
    parent.getLocationOnScreen(location);
    int top = location[1];
    // A point outside this view's rectangle (edges count as inside) returns null, so the caller
    // moves on to the next child.
    if (y < top || (x < location[0] || y > (location[1] + parent.getHeight()) || x > (location[0] + parent.getWidth()))) {
      return null;
    }

    if (parent instanceof ViewGroup) {
      // Children are scanned in index order, and the first one that holds the point wins, with the
      // search recursing into it.
      for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
        View child = ((ViewGroup) parent).getChildAt(i);
        if (child instanceof ViewGroup) {
          View tempView = getView(child, x, y);
          if (tempView != null) view = tempView;
        } else {
          View tempView = getView(child, x, y);
          if (tempView != null) view = tempView;
        }
        if (view != null) {
          break;
        }
      }
      // A group with no child holding the point is itself the hit, and a leaf that holds the point
      // is always the hit.
      if(view == null) return parent;
    } else {
      return parent;
    }

    return view;
  }
}
