/*
 * Feeds the navigation drawer's RecyclerView from three parallel arrays indexed by position:
 * titles, icon resources and tab ids. A HEADER or LINE id marks a header or divider row. Item rows
 * highlight the selected tab, carry their tab id as the button tag, and route clicks through
 * onClick to the listener. Dots and the total sent to onDrawerNotificationCountChanged come from
 * counters set from outside, plus firmware-update and unanswered-question counts recomputed while
 * the account row is bound. showCareOption can later insert the care row into all three arrays at
 * once.
 */
package com.torsatia.android.findsterduo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.rey.material.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> implements View.OnClickListener{
    private String[] mNavTitles; //String Array to store all the titles
    private Integer[] mNavIcons; //Integer Array to store all the icons
    /**
     * Tab id shown at each position; ids are not positions, e.g. position 3 holds ACTIVITY_TAB (4)
     * and position 5 holds FENCES_TAB (3).
     */
    private Integer[] mNavItemId;
    private int notifications_count = 0;
    private int invites_count = 0;
    private int badges_count = 0;
    private int messages_unread_count = 0;
    /**
     * Recomputed only while the account row is bound: the number of hubs and owned beacons whose
     * firmware build differs from the latest known build.
     */
    private int has_update = 0;
    /**
     * Also recomputed only while binding the account row: pending care-profile questions summed
     * over the beacons owned by the user.
     */
    private int has_care_profile_questions = 0;
    /**
     * A tab id, not a position; clicks can select only ids below ACCOUNT_TAB, and setItemSelected
     * only DEVICES_TAB.
     */
    private int mRowSelectedId = DEVICES_TAB;
    private OnDrawerOptionSelectedListener mListener;

    private static final int TYPE_HEADER = 0;  //Declaring Variable to Understand which View is being worked on
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_LINE = 2;

    /**
     * Tab ids stored in mNavItemId; HEADER and LINE mark rows that are not tabs.
     */
    public static final int HEADER = 0;
    public static final int DEVICES_TAB = 1;
    public static final int MAP_TAB = 2;
    public static final int FENCES_TAB = 3;
    public static final int ACTIVITY_TAB = 4;
    public static final int LEADERBOARD_TAB = 5;
    public static final int SHARE_TAB = 6;
    public static final int ACCOUNT_TAB = 7;
    public static final int CARE_TAB = 8;
    public static final int LINE = 9;
    public static final int FEEDBACK_TAB = 10;
    public static final int HELP_CENTER_TAB = 11;

    public interface OnDrawerOptionSelectedListener {
        void onDrawerOptionSelected(int tabId);
        void onDrawerNotificationCountChanged(int notificationsCount);
    }

    public DrawerAdapter(OnDrawerOptionSelectedListener listener) {
        mListener = listener;

        // The three arrays must stay the same length and aligned by index; the null title and icon
        // at index 8 belong to the LINE row.
        mNavTitles = new String[]{null, //Header
                ResourceUtils.getString(R.string.home),
                ResourceUtils.getString(R.string.map),
                ResourceUtils.getString(R.string.activity),
                ResourceUtils.getString(R.string.leaderboards),
                ResourceUtils.getString(R.string.fences),
                ResourceUtils.getString(R.string.share),
                ResourceUtils.getString(R.string.account),
                null,
                ResourceUtils.getString(R.string.feedback),
                ResourceUtils.getString(R.string.help_center)
        };

        mNavIcons = new Integer[]{null, //Header, No image for header
                R.drawable.home_menu,
                R.drawable.map_menu,
                R.drawable.activity_menu,
                R.drawable.leaderboard_menu,
                R.drawable.fence_menu,
                R.drawable.share_menu,
                R.drawable.profile_menu,
                null,
                R.drawable.feedback_menu,
                R.drawable.help_menu
        };

        mNavItemId = new Integer[]{HEADER,
                DEVICES_TAB,
                MAP_TAB,
                ACTIVITY_TAB,
                LEADERBOARD_TAB,
                FENCES_TAB,
                SHARE_TAB,
                ACCOUNT_TAB,
                LINE,
                FEEDBACK_TAB,
                HELP_CENTER_TAB
        };

    }



    //This method is called when new views are to be inflated instead of modified
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which only returns TYPE_HEADER, TYPE_ITEM or
        // TYPE_LINE.
        if (viewType == TYPE_ITEM) {
            //Inflating drawer_item_row.xml to the view if view type is TYPE_ITEM i.e. it is not the header row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_row,parent,false); // Creating a view object by inflating the custom view
            ViewHolder vhItem = new ViewHolder(v, viewType); // Creating ViewHolder and passing the object of type view
            return vhItem; // Returning the created object
        } else if (viewType == TYPE_HEADER) {
            //Inflating header.xml to the view if view type is TYPE_HEADER i.e. it is the header row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_header,parent,false); //Inflating the layout
            ViewHolder vhHeader = new ViewHolder(v, viewType); //Creating ViewHolder and passing the view for type header
            return vhHeader; //returning the object created
        } else if (viewType == TYPE_LINE) {
            //Inflating drawer_item_line_row.xml to the view if view type is TYPE_LINE i.e. it is the line row
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_item_line_row,parent,false); // Creating a view object by inflating the custom view
            ViewHolder vhItem = new ViewHolder(v, viewType); // Creating ViewHolder and passing the object of type view
            return vhItem; // Returning the created object
        }
        return null;

    }

    //Next we override a method which is called when the item in a row is needed to be displayed, here the int position
    // Tells us item at which position is being constructed to be displayed and the holder id of the holder object tell us
    // which view type is being created 1 for item row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // holderID equals TYPE_ITEM only for item rows, so header and line rows are left as
        // inflated.
        if (holder.holderID == TYPE_ITEM) {
            int color;
            // Compares tab ids, so the highlight follows mRowSelectedId even after showCareOption
            // shifts positions.
            if (mNavItemId[position] == mRowSelectedId) {
                color = R.color.light_gray;
            } else {
                color = R.color.white;
            }
            holder.itemContentLayout.setBackgroundColor(ResourceUtils.getColor(color));
            holder.itemIcon.setImageResource(mNavIcons[position]);
            holder.itemTitle.setText(mNavTitles[position]);
            // The tab id travels on the button tag and is read back in onClick.
            holder.itemButton.setTag(mNavItemId[position]);
            holder.itemButton.setOnClickListener(this);
            // Reset before the checks below, because holders are recycled and may still show a dot
            // from another row.
            holder.itemNotificationIcon.setVisibility(View.GONE);

            if (mNavItemId[position] == DEVICES_TAB && notifications_count > 0) {
                holder.itemNotificationIcon.setVisibility(View.VISIBLE);
            }

            if (mNavItemId[position] == ACTIVITY_TAB && badges_count > 0) {
                holder.itemNotificationIcon.setVisibility(View.VISIBLE);
            }

            if (mNavItemId[position] == SHARE_TAB && invites_count > 0) {
                holder.itemNotificationIcon.setVisibility(View.VISIBLE);
            }

            // CARE_TAB only exists in the arrays after showCareOption has run.
            if (mNavItemId[position] == CARE_TAB && messages_unread_count > 0) {
                holder.itemNotificationIcon.setVisibility(View.VISIBLE);
            }

            if (mNavItemId[position] == ACCOUNT_TAB) {
                // Combines hubs and owned beacons so both kinds of device count toward has_update.
                List<BluetoohFindsterDevice> devices = new ArrayList<>();
                devices.addAll(HubDataManager.getDependency().getHubs());
                devices.addAll(BeaconDataManager.getDependency().getBeaconsOwnedByMe());
                has_update = 0;
                FirmwarePreferences preferences = new FirmwarePreferences();
                for (BluetoohFindsterDevice device : devices) {
                    // Counts a device whenever its firmware build number differs from the latest
                    // build stored for it, whether older or newer.
                    if (!Integer.valueOf(preferences.getLatestBuildNumber(device)).equals(device.getFwBuildNumber())) {
                        has_update++;
                    }
                }

                has_care_profile_questions = 0;
                Preferences myPreferences = new Preferences();
                List<Beacon> beacons = BeaconDataManager.getDependency().getBeaconsOwnedByMe();
                for (Beacon beacon : beacons) {
                    has_care_profile_questions += myPreferences.getQuestionToAnswer(beacon.getRemoteId());
                }
                // The listener is notified from here only when something is pending, so a drop to
                // zero is not reported from this branch.
                if (has_care_profile_questions > 0 || has_update > 0) {
                    holder.itemNotificationIcon.setVisibility(View.VISIBLE);
                    notifyNotificationsCountChanged();
                }
            }
        }
    }


    @Override
    public int getItemCount() {
        // Grows from 11 to 12 rows once showCareOption has run.
        return mNavItemId.length;
    }


    // With the following method we check what type of view is being passed
    @Override
    public int getItemViewType(int position) {
        if (mNavItemId[position] == HEADER) return TYPE_HEADER;
        if (mNavItemId[position] == LINE) return TYPE_LINE;
        else return TYPE_ITEM;
    }

    @Override
    public void onClick(View v) {
        // Tags are set only on item-row buttons, so the cast to Integer holds.
        int tag = (Integer) v.getTag();
        // Only DEVICES_TAB through SHARE_TAB (ids 1 to 6) become the highlighted row; account,
        // care, feedback and help ids reach the listener without changing the highlight. Tapping
        // Feedback (10), for example, leaves mRowSelectedId as it was.
        if (tag < ACCOUNT_TAB) {
            mRowSelectedId = tag;
            notifyDataSetChanged();
            // The total is recomputed after the selection changes, because the selected tab's own
            // counter is left out of it.
            notifyNotificationsCountChanged();
        }

        if (mListener != null) {
            mListener.onDrawerOptionSelected(tag);
        }
    }

    public void setItemSelected(int position) {
        // Only DEVICES_TAB is handled; any other value is ignored.
        switch (position) {
            case DEVICES_TAB:
                mRowSelectedId = position;
                notifyDataSetChanged();
                if (mListener != null) {
                    mListener.onDrawerOptionSelected(position);
                }
                notifyNotificationsCountChanged();
                break;
        }
    }

    public int getSelectedIndex() {
        return mRowSelectedId;
    }

    public void setNotificationsCount(int notificationsCount) {
        // Skips the redraw and the listener call when the count is unchanged; the other counter
        // setters follow the same rule.
        if (notifications_count != notificationsCount ) {
            notifications_count = notificationsCount;
            notifyDataSetChanged();
            notifyNotificationsCountChanged();
        }
    }

    public void setInvitesCount(int invitesCount) {
        if (invites_count != invitesCount) {
            invites_count = invitesCount;
            notifyDataSetChanged();
            notifyNotificationsCountChanged();
        }
    }

    public void setBadgesCount(int badgesCount) {
        if (badges_count != badgesCount) {
            badges_count = badgesCount;
            notifyDataSetChanged();
            notifyNotificationsCountChanged();
        }
    }

    /**
     * Drives the dot on CARE_TAB and always counts in the total, whatever row is selected.
     */
    public void setMessagesUnreadCount(int count) {
        if (messages_unread_count != count) {
            messages_unread_count = count;
            notifyDataSetChanged();
            notifyNotificationsCountChanged();
        }
    }

    public int getBadgesCount() {
        return badges_count;
    }


    /**
     * Returns early when the care row is already present, so repeated calls never insert it twice.
     */
    public void showCareOption() {
        if (isCareOptionVisible()) {
            return;
        }
        // All three arrays are sized from mNavTitles.length, since the three are kept the same
        // length.
        String[] navTitles = new String[mNavTitles.length + 1];
        Integer[] navIcons = new Integer[mNavTitles.length + 1];
        Integer[] navItemId = new Integer[mNavTitles.length + 1];
        // CARE_TAB (8) doubles as the insert index: entries 0 to 7 are copied, index 8 gets the
        // care row, and each later entry moves up one. Starting from 11 rows, LINE moves from 8 to
        // 9, FEEDBACK_TAB to 10 and HELP_CENTER_TAB to 11.
        for (int i = 0; i < navTitles.length; i++) {
            if (i < CARE_TAB) {
                navTitles[i] = mNavTitles[i];
                navIcons[i] = mNavIcons[i];
                navItemId[i] = mNavItemId[i];
            } else if (i == CARE_TAB) {
                navTitles[i] = ResourceUtils.getString(R.string.findster_care);
                navIcons[i] = R.drawable.care_logo;
                navItemId[i] = CARE_TAB;
            } else {
                navTitles[i] = mNavTitles[i - 1];
                navIcons[i] = mNavIcons[i - 1];
                navItemId[i] = mNavItemId[i - 1];
            }
        }
        mNavTitles = navTitles;
        mNavIcons = navIcons;
        mNavItemId = navItemId;

        // Full refresh, since every row from index 8 onward has changed.
        DrawerAdapter.this.notifyDataSetChanged();
    }

    /**
     * Scans tab ids rather than checking the length, so the result does not depend on row order.
     */
    public boolean isCareOptionVisible() {
        boolean isVisible = false;
        for (int i = 0; i < mNavItemId.length; i++) {
            if (mNavItemId[i] == CARE_TAB) {
                isVisible = true;
                break;
            }
        }
        return isVisible;
    }

    private void notifyNotificationsCountChanged() {
        if (mListener != null) {
            // Messages, firmware updates and care-profile questions always count, while each
            // per-tab counter counts only when its own tab is not selected. With DEVICES_TAB
            // selected, notifications 3, badges 2, invites 1, messages 0, updates 1 and questions
            // 0, the total is 0+1+0+2+1 = 4, leaving out the 3.
            int notifications = messages_unread_count + has_update + has_care_profile_questions;
            if (mRowSelectedId != DEVICES_TAB) {
                notifications += notifications_count;
            }
            if (mRowSelectedId != ACTIVITY_TAB) {
                notifications += badges_count;
            }
            if (mRowSelectedId != SHARE_TAB) {
                notifications += invites_count;
            }
            mListener.onDrawerNotificationCountChanged(notifications);
        }
    }

    /**
     * One holder class serves every row type; only item rows have their views looked up.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        int holderID; //Declaring holderID which will be used to differentiate views

        //Item
        RelativeLayout itemContentLayout;
        ImageView itemIcon;
        TextView itemTitle;
        Button itemButton;
        TextView itemNotification;
        ImageView itemNotificationIcon;
        //Header
        ImageView headerImage;
        TextView headerTitle;
        TextView headerDescription;

        public ViewHolder(View itemView, int ViewType) { //Creating ViewHolder constructor with View and viewType As a parameter
            super(itemView);
            if (ViewType == TYPE_ITEM) {
                itemContentLayout = (RelativeLayout) itemView.findViewById(R.id.drawer_row_content_layout);
                itemIcon = (ImageView) itemView.findViewById(R.id.drawer_row_icon); //Creating iconImageView for item row
                itemTitle = (TextView) itemView.findViewById(R.id.drawer_row_title); //Creating titleTextView for item row
                itemButton = (Button) itemView.findViewById(R.id.drawer_row_button);
                itemNotification = (TextView) itemView.findViewById(R.id.drawer_row_notification);
                itemNotificationIcon = (ImageView) itemView.findViewById(R.id.drawer_row_notification_icon);
                // 1 equals TYPE_ITEM, which onBindViewHolder checks; header and line rows both get
                // 0.
                holderID = 1;
            } else {
                holderID = 0;
            }


        }
    }



}
