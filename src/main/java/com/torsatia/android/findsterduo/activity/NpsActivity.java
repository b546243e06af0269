/*
 * Runs a one-time 0–10 satisfaction survey and posts the answer through RestClient. Picking a
 * score moves a ViewFlipper from the start page to one of two comment pages, or sends at once for
 * 9 or 10. The send and close buttons then submit. npsValue and npsComment are the state shared
 * along this path, and the loading layout covers the request. On success the score is stored under
 * the delay key, and the static start decides whether to launch at all, fetching survey settings
 * first when Preferences asks for it.
 */
package com.torsatia.android.findsterduo.activity;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.data.remote.nps.NpsResponse;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.interfaces.OnNpsSendListener;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.layout.LoadingLinearLayout;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.IntentUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.Tools;

import java.util.Date;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class NpsActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener, OnNpsSendListener {

  public static final String EXTRA_NPS_DELAY = "extra_nps_delay";
  public static final String NPS_DAY_7_KEY = "seven";
  public static final String NPS_DAY_30_KEY = "thirty";
  public static final String NPS_DAY_60_KEY = "sixty";

  /**
   * Child indexes in the ViewFlipper: 0 is the start page, 1 the comment page for scores below 8,
   * and 2 the comment page for a score of 8.
   */
  private static final int NPS_MORE_8_INDEX = 2;
  private static final int NPS_LESS_8_INDEX = 1;
  private static final int NPS_START_INDEX = 0;

  @InjectView(click = true, id = R.id.nps_send_button)
  Button mSendButton;
  @InjectView(id = R.id.nps_loading_layout)
  LoadingLinearLayout mLoadingLayout;
  @InjectView(id = R.id.nps_view_flipper)
  ViewFlipper mViewFlipper;
  @InjectView(click = true, id = R.id.nps_close)
  ImageView mCloseButton;
  private String delay;

  /**
   * -1 means no score has been chosen, and it is sent as is when the user closes before choosing.
   */
  private int npsValue = -1;
  private String npsComment = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.nps);

    // The delay key set by startActivity, for example "seven". It is sent with the score and used
    // as the Preferences key on success.
    delay = getIntent().getStringExtra(EXTRA_NPS_DELAY);

    // Stays hidden until a score leads to a comment page.
    mSendButton.setVisibility(View.GONE);

    mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
    mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));
    mViewFlipper.setDisplayedChild(0);

    ((RadioGroup) findViewById(R.id.nps_radio_group)).setOnCheckedChangeListener(this);
  }

  @Override
  public String screenName() {
    return getString(R.string.nps);
  }

  @Override
  public boolean trackScreenView() {
    return true;
  }

  /**
   * Back does nothing here, so the survey can only be left through close or send.
   */
  @Override
  public void onBackPressed() {

  }

  /**
   * This and the following base hooks are overridden with empty bodies, so those events get no
   * reaction while the survey is shown.
   */
  @Override
  protected void onNewNotification(String type, Notification notification) {

  }

  @Override
  protected void newGameNotification(String payload, GamePushNotification notification) {

  }

  @Override
  protected void careNotificationClicked(String payload) {

  }

  @Override
  protected void walkStopped(String payload, Beacon walkingBeacon) {

  }

  @Override
  protected void lowPowerModeStateChanged(String payload, Beacon beacon) {

  }

  @Override
  protected void showError(String key, Object o) {

  }

  @Override
  public void onCheckedChanged(RadioGroup group, int checkedId) {

    // Reads the checked id from the group. An id not listed leaves npsValue at its previous value.
    switch (group.getCheckedRadioButtonId()) {
      case R.id.nps_1:
        npsValue = 1;
        break;
      case R.id.nps_2:
        npsValue = 2;
        break;
      case R.id.nps_3:
        npsValue = 3;
        break;
      case R.id.nps_4:
        npsValue = 4;
        break;
      case R.id.nps_5:
        npsValue = 5;
        break;
      case R.id.nps_6:
        npsValue = 6;
        break;
      case R.id.nps_7:
        npsValue = 7;
        break;
      case R.id.nps_8:
        npsValue = 8;
        break;
      case R.id.nps_9:
        npsValue = 9;
        break;
      case R.id.nps_10:
        npsValue = 10;
        break;
      case R.id.nps_0:
        npsValue = 0;
        break;
      default:
        break;
    }

    // Example: 10 sends at once with no comment. 8 shows page 2 because 8 < 8 is false, and 7
    // shows page 1. The send button appears only on the comment pages.
    if (npsValue >= 9) {
      sendNps();
    } else {
      mViewFlipper.setDisplayedChild(npsValue < 8 ? NPS_LESS_8_INDEX : NPS_MORE_8_INDEX);
      mSendButton.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {

    // Closing submits the current score, which is -1 if none was picked. The send button is hidden
    // so it cannot fire a second request.
    if (v.getId() == R.id.nps_close) {
      mSendButton.setVisibility(View.GONE);
      sendNps();
    } else if (v.getId() == R.id.nps_send_button) {

      mCloseButton.setVisibility(View.GONE);
      mSendButton.setVisibility(View.GONE);

      // The comment comes from the edit text on the page now shown, so a score of 8 reads the
      // more-8 field.
      EditText commentEditText = (mViewFlipper.getDisplayedChild() == NPS_LESS_8_INDEX ? (EditText) findViewById(R.id.nps_less_8_edittext) : (EditText) findViewById(R.id.nps_more_8_edittext));

      // The keyboard is hidden before the loading layout covers the screen.
      Tools.hideSoftKeyboard(this, commentEditText);

      npsComment = commentEditText.getText().toString();
      sendNps();
    } else {
      super.onClick(v);
    }
  }

  @Override
  public void onNpsSendSuccess(NpsResponse npsResponse) {
    Preferences preferences = new Preferences();
    // The value is stored under the delay key whatever it is, -1 included.
    preferences.setNpsForDay(delay, npsValue);

    AnalyticsBuilder builder = new AnalyticsBuilder("").setCategory("nps").setProperty("value", npsValue).setProperty("delay", delay);
    AnalyticsTrackers.getInstance().trackEvent(builder.get());

    // With no score the screen just closes. Otherwise the success state's button finishes the
    // activity, and a URL from the response opens on top.
    if (npsValue == -1) {
      finish();
    } else {
      mLoadingLayout.stopProgress(getString(R.string.nps_success_title), getString(R.string.nps_success_description), R.drawable.nps_success, getString(R.string.nps_success_button_text), this::finish);

      if (npsResponse != null && npsResponse.open_url != null) {
        IntentUtils.openUrl(this, npsResponse.open_url);
      }
    }
  }

  @Override
  public void onNpsSendError(com.torsatia.android.findsterduo.network.Error error) {
    // The error view's retry action calls sendNps again with the same score and comment.
    mLoadingLayout.stopWithError(error, this::sendNps);
  }

  /**
   * Every submit goes through here. The loading state starts first, and the result comes back to
   * onNpsSendSuccess or onNpsSendError.
   */
  private void sendNps() {
    mLoadingLayout.startProgress();
    RestClient.instance().sendNps(npsValue, npsComment, delay, this);
  }

  /**
   * Returns without launching when there is no context, no internet connection, or any findster in
   * tracking. When Preferences says survey data must be fetched, startActivity runs from the
   * getNps callback, otherwise it runs right away.
   */
  public static void start(Context context) {
    if (context == null) return;

    if (!ConnectivityUtils.isInternetConnected(context)) return;

    BeaconDataManager mBeaconDataManager = Injector.getDependency(context, BeaconDataManager.class);

    if (mBeaconDataManager.hasFindstersInTracking()) return;

    Preferences preferences = new Preferences();

    if (preferences.needGetNps()) {
      RestClient.instance().getNps(() -> startActivity(context));
    } else {
      startActivity(context);
    }
  }

  /**
   * Only the day-7 survey is launched from here, and only while it has no stored answer. Both
   * dates go through DateUtils.zeroTime, and INTERVAL_DAY is one day in milliseconds. Example:
   * with day 0 on date D, the survey opens on any date from D+7 to D+20, both ends included, and
   * not on D+21.
   */
  private static void startActivity(Context context) {
    Preferences preferences = new Preferences();
    if (!preferences.hasNpsForDay(NPS_DAY_7_KEY)) {
      Date installationDate = DateUtils.zeroTime(new Date(preferences.getNpsDay0()));
      Date todayDate = DateUtils.zeroTime(new Date());

      Date minDate = new Date(installationDate.getTime() + AlarmManager.INTERVAL_DAY * 7);
      Date maxDate = new Date(installationDate.getTime() + AlarmManager.INTERVAL_DAY * 20);

      if (todayDate.getTime() >= minDate.getTime() && todayDate.getTime() <= maxDate
          .getTime()) {

        Intent intent = new Intent(context, NpsActivity.class);
        intent.putExtra(EXTRA_NPS_DELAY, NPS_DAY_7_KEY);
        context.startActivity(intent);
      }
    }
  }
}
