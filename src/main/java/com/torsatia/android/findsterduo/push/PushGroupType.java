/*
 * Defines the notification groups that push code posts under. Each constant supplies a title from
 * string resources, a group key and a fixed notification id through the three abstract methods
 * declared at the bottom. INTERCOM is titled with the care string, while the others use the app
 * name.
 */
package com.torsatia.android.findsterduo.push;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

public enum  PushGroupType {
  MIXPANEL {
    @Override
    public String getTitle() {
      // The title is looked up each time it is called, so it reflects the resources current at
      // that moment.
      return ResourceUtils.getString(R.string.app_name);
    }

    @Override
    public String getGroupId() {
      return "group_findster_mixpanel";
    }

    @Override
    public int getNotificationId() {
      // Each constant returns a different id, from 10 to 13.
      return 10;
    }
  }, INTERCOM {
    @Override
    public String getTitle() {
      return ResourceUtils.getString(R.string.findster_care);
    }

    @Override
    public String getGroupId() {
      return "group_findster_intercom";
    }

    @Override
    public int getNotificationId() {
      return 11;
    }
  }, GAMIFICATION {
    @Override
    public String getTitle() {
      return ResourceUtils.getString(R.string.app_name);
    }

    @Override
    public String getGroupId() {
      return "group_findster_gamification";
    }

    @Override
    public int getNotificationId() {
      return 12;
    }
  }, DEFAULT {
    @Override
    public String getTitle() {
      return ResourceUtils.getString(R.string.app_name);
    }

    @Override
    public String getGroupId() {
      return "group_findster_default";
    }

    @Override
    public int getNotificationId() {
      return 13;
    }
  };

  /**
   * Each constant must override all three methods; an added constant without them will not
   * compile.
   */
  public abstract String getTitle();

  public abstract String getGroupId();

  public abstract int getNotificationId();
}
