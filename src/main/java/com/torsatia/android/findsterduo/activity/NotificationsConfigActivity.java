/*
 * Shows the notification preferences as a master switch and a list of per-type rows. The list is
 * filled only while notifications are enabled. Turning the switch on or off writes the same value
 * for every listed type and for the global flag to Preferences, then fills or empties the adapter.
 * getNotification supplies the fixed set and order of types used both when the screen opens and by
 * the switch handler.
 */
package com.torsatia.android.findsterduo.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.NotificationsConfigAdapter;
import com.torsatia.android.findsterduo.animation.ListViewItemAnimator;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectView;

public class NotificationsConfigActivity extends BaseActivity
    implements CompoundButton.OnCheckedChangeListener {

  @InjectView(id = R.id.notifiction_config_recyclerview)
  RecyclerView mRecyclerView;
  @InjectView(id = R.id.notification_config_all_switch)
  SwitchCompat mAllNotificationsSwitch;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.notifications_config);
    changeTitle(ResourceUtils.getString(R.string.notifications_preferences));
    showBackButton();
      
    initRecyclerView();

    NotificationType[] briefType = getNotification();
    // Starts empty, so when notifications are disabled the adapter gets no rows.
    NotificationType[] types = new NotificationType[] {};

    Preferences preferences = new Preferences();
    boolean notificationsEnabled = preferences.isNotificationsEnabled();

    if (notificationsEnabled) {
      types = briefType;
    }

    mAllNotificationsSwitch.setChecked(notificationsEnabled);
    mRecyclerView.setAdapter(new NotificationsConfigAdapter(types));
    // The listener is attached after the first setChecked. Restoring the saved state therefore
    // does not fire onCheckedChanged, which would rewrite every preference.
    mAllNotificationsSwitch.setOnCheckedChangeListener(this);
  }

  private void initRecyclerView() {
    LinearLayoutManager layoutManager = new LinearLayoutManager(Injector.getApplicationContext());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setItemAnimator(new ListViewItemAnimator());
    DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mRecyclerView.getContext(), layoutManager.getOrientation());
    mRecyclerView.addItemDecoration(dividerItemDecoration);
  }

  /**
   * Builds a new array on each call. Its order is the row order on screen, and only these eleven
   * types are changed by the master switch.
   */
  public NotificationType[] getNotification() {
    return new NotificationType[] {
        NotificationType.GUARDIAN_CONNECTED, NotificationType.GUARDIAN_DISCONNECTED, NotificationType.LEAVE_VIRTUAL_LEASH, NotificationType.ENTER_VIRTUAL_LEASH,
        NotificationType.LEAVE_SAFE_ZONE, NotificationType.ENTER_SAFE_ZONE, NotificationType.LEAVE_DANGER_ZONE, NotificationType.ENTER_DANGER_ZONE,
        NotificationType.LOW_BATTERY, NotificationType.DEVICE_CONNECTED, NotificationType.DEVICE_DISCONNECTED
    };
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    Preferences preferences = new Preferences();
    NotificationType[] briefType = getNotification();

    // Every type's flag is set to match the switch. Turning it back on therefore re-enables all
    // eleven types, including any switched off one by one before.
    for (int i = 0; i < briefType.length; i++) {
      preferences.setNotificationEnabled(briefType[i], isChecked);
    }

    preferences.setNotificationsEnabled(isChecked);

    // The adapter was set in onCreate, so the cast holds. Its rows are shown or cleared to match
    // the switch.
    NotificationsConfigAdapter adapter = (NotificationsConfigAdapter) mRecyclerView.getAdapter();
    if (isChecked) {
      adapter.showItems(briefType);
    } else {
      adapter.clearItem();
    }
  }

  @Override
  public String screenName() {
    return "Notifications Preferences";
  }

  @Override
  public boolean trackScreenView() {
    return true;
  }
}
