/*
 * Hosts either the offline region list or the region map fragment in one container, chosen by an
 * int extra that defaults to the list. The list screen offers a "new" menu item that opens a
 * second instance of this activity on the map screen. Any other extra value closes the activity at
 * once.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.fragment.offlineregion.OfflineRegionListFragment;
import com.torsatia.android.findsterduo.fragment.offlineregion.OfflineRegionMapFragment;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public class OfflineRegionActivity extends BaseActivity {

  public static final int OFFLINE_LIST = 0;
  public static final int OFFLINE_MAP = 1;
  private static final String EXTRA_SCREEN = "extra_screen";
  private int screen_option;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.offline_regions);
    showBackButton();

    // Kept in a field because onCreateOptionsMenu reads it later to decide which menu items show.
    screen_option = getIntent().getIntExtra(EXTRA_SCREEN, OFFLINE_LIST);

    switch (screen_option) {
      case OFFLINE_LIST:
        replaceFragment(OfflineRegionListFragment.start(), false, R.id.offline_region_content_view);
        break;
      case OFFLINE_MAP:
        replaceFragment(OfflineRegionMapFragment.start(), false, R.id.offline_region_content_view);
        break;
      // A value other than the two screen constants closes the activity without showing anything.
      default:
        finish();
        break;
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.offline_region, menu);
    MenuItem menuItem = menu.findItem(R.id.offline_region_new);
    // Only the list screen shows the new-region item.
    if (screen_option == OFFLINE_LIST) {
      menuItem.setVisible(true);
    } else {
      menuItem.setVisible(false);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        // Home finishes this instance, so a map opened from the list returns to that list below
        // it.
        finish();
        return true;
      case R.id.offline_region_new:
        // Opens a separate activity for the map rather than swapping fragments here, so the list
        // stays in place underneath.
        OfflineRegionActivity.start(this, OFFLINE_MAP);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public String screenName() {
    return ResourceUtils.getString(R.string.offline_region);
  }

  @Override
  public boolean trackScreenView() {
    return false;
  }

  public static void start(Context context) {
    start(context, OFFLINE_LIST);
  }

  /**
   * level is the screen to show, OFFLINE_LIST or OFFLINE_MAP. A null context does nothing.
   */
  public static void start(Context context, int level) {
    if (context == null) return;
    Intent intent = new Intent(context, OfflineRegionActivity.class);
    intent.putExtra(EXTRA_SCREEN, level);
    context.startActivity(intent);
  }
}
