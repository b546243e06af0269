/*
 * Lists stored notifications from NotificationDataManager in a RecyclerView, with an empty-state
 * view and a "clear all" menu item that shows only when there are items. Opening the screen
 * cancels the system notifications, and leaving it for good marks everything read. Row deletions
 * come back through onNotificationDeleted and new pushes through onNewNotification. Both refresh
 * the adapter from the manager and update the empty state, whose helper also rebuilds the options
 * menu.
 */
package com.torsatia.android.findsterduo.activity;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.NotificationAdapter;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.interfaces.OnNotificationDeletedListener;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;
import org.droidparts.bus.EventBus;

public class NotificationActivity extends BaseActivity implements OnNotificationDeletedListener {
  public static final int REQUEST_SHOW_NOTIFICATIONS = 3;
  @InjectView(id = R.id.notifications_listView)
  RecyclerView mRecyclerView;
  @InjectDependency
  NotificationDataManager mNotificationDataManager;
  private NotificationAdapter adapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.notification_list);

    showBackButton();
    changeTitle(screenName());

    LinearLayoutManager layoutManager = new LinearLayoutManager(Injector.getApplicationContext());
    layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
    mRecyclerView.setLayoutManager(layoutManager);
    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    // The activity is passed in as the deletion listener, so deleting a row calls back into
    // onNotificationDeleted.
    adapter = new NotificationAdapter(mNotificationDataManager, this);
    mRecyclerView.setAdapter(adapter);
    checkEmptyList();
    // cancel all notifications here,
    // in order to hide them from notification center
    NotificationManager notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
    // Each NotificationType ordinal is used as a notification id. Every id from 0 up to the number
    // of types minus one is cancelled, whether or not it is showing.
    for (NotificationType type : NotificationType.values()) {
      notificationManager.cancel(type.ordinal());
    }
  }

  @Override
  protected void onPause() {
    // isFinishing is true only when the activity is leaving for good, so going to the background
    // leaves the read state untouched.
    if (isFinishing()) {
      mNotificationDataManager.setAllRead();
    }
    super.onPause();
  }

  @Override
  public String screenName() {
    return ResourceUtils.getString(R.string.notifications);
  }

  @Override
  public boolean trackScreenView() {
    return true;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.notification, menu);
    MenuItem item = menu.findItem(R.id.notification_clear_all);
    // The item is hidden on an empty list. checkEmptyList calls invalidateOptionsMenu, so this
    // method runs again after each change.
    if (adapter.getItemCount() == 0) {
      item.setVisible(false);
    } else {
      item.setVisible(true);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    int id = menuItem.getItemId();

    switch (id) {

      case android.R.id.home:
        onBackPressed();
        break;

      case R.id.notification_clear_all:
        // The count is read once, so the loop runs a fixed number of times. Deleting index 0 each
        // pass never points past the end, since the first row is always there while any row
        // remains. Example: with 3 rows, delete(0) runs three times.
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
          adapter.delete(0);
        }
        mNotificationDataManager.delete(adapter.getAllNotifications());
        checkEmptyList();
        break;
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // Back goes to HomeActivity through navigateToParent rather than the default back handling.
    super.navigateToParent(HomeActivity.class);
  }

  private void checkEmptyList() {
    View emptyListView = findViewById(R.id.notifications_emptylist_layout);
    emptyListView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

    invalidateOptionsMenu();
  }

  @Override
  protected void onNewNotification(String type, Notification notification) {
    // Clearing the sticky event stops this already-handled event from being handed to a later
    // receiver.
    EventBus.clearStickyEvents("trigger.event.new_notification");
    adapter.notifyDataSetChanged(mNotificationDataManager);
    checkEmptyList();
  }

  @Override
  public void onNotificationDeleted(Notification notification) {
    mNotificationDataManager.delete(notification.id);
    adapter.notifyDataSetChanged(mNotificationDataManager);
    // The empty view only needs refreshing once the last row is gone, because a deletion can only
    // shrink the list.
    if (adapter.getItemCount() == 0) {
      checkEmptyList();
    }
  }

  public static void start(BaseActivity activity, int reqCode) {
    if (activity == null) return;

    Intent intent = new Intent(activity, NotificationActivity.class);
    activity.startActivityForResult(intent, reqCode);
  }
}
