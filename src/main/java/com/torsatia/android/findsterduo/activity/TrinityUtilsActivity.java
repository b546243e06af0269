/*
 * Hosts one of two Trinity utility screens and picks the fragment from an int code in the
 * launching Intent. The static starters write that code and its arguments under the keys that
 * onCreate reads back. A missing or unknown code closes the activity at once.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.fragment.trinity.DFUParentFragment;
import com.torsatia.android.findsterduo.fragment.trinity.FactoryResetFragment;
import com.torsatia.android.findsterduo.fragment.trinity.TroubleshootFragment;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;

import java.util.ArrayList;

import org.droidparts.bus.EventBus;

public class TrinityUtilsActivity extends BaseActivity {

    public static final String EXTRA_BOOT_MODE = "extra_boot_mode";

    /**
     * Screen codes sent under EXTRA_FRAGMENT. onCreate uses -1 to mean no code was sent, so
     * neither code may be -1.
     */
    private static final int SHOW_DFU = 0;
    private static final int FACTORY_RESET = 1;

    private static final String EXTRA_FRAGMENT = "extra_fragment";

    @Override
    protected void onCreate(Bundle outState) {
        super.onCreate(outState);
        setContentView(R.layout.trinity_utils);

        Intent i = getIntent();
        int extra = i.getIntExtra(EXTRA_FRAGMENT, -1);

        // The deep-link flag overrides any code that was sent and forces the DFU branch. A deep
        // link without EXTRA_FRAGMENT therefore still shows a screen instead of finishing.
        if (i.getBooleanExtra("is_deep_link_flag", false))
            extra = SHOW_DFU;

        switch (extra) {

            case SHOW_DFU: {
                // If boot mode is true, TroubleshootFragment is shown. If it is false, or the
                // extra is absent, DFUParentFragment is shown.
                replaceFragment(i.getBooleanExtra(EXTRA_BOOT_MODE, false) ?
                        TroubleshootFragment.start() :
                        DFUParentFragment.start(), false, R.id.trinity_utils_contentview);
                break;
            }

            case FACTORY_RESET: {
                // Reads the keys that startFactoryReset writes. A missing device type arrives as
                // -1 and a missing list arrives as null.
                Bundle b = i.getExtras();
                replaceFragment(FactoryResetFragment.start(
                        b.getInt("extra_device_type", -1),
                        b.getStringArrayList("extra_device_list")
                ), false, R.id.trinity_utils_contentview);
                break;
            }

            // Any other code, including -1, ends the activity without showing any content.
            default:
                finish();

        }

    }


    @Override
    protected void showError(String message, Object tag) {
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }

    @Override
    public String screenName() {
        return "";
    }

    @Override
    protected void onNewNotification(String key, Notification notification) {
        // Clears the sticky new-notification event so that later subscribers do not receive it.
        EventBus.clearStickyEvents("trigger.event.new_notification");
    }

    /**
     * Does not call super, so the back key neither pops fragments nor closes the activity.
     */
    @Override
    public void onBackPressed() {

    }


    public static void startDfu(Context context,BluetoohFindsterDevice bluetoohFindsterDevice, boolean bootMode) {
        if (context == null)
            return;

        Intent i = new Intent(context, TrinityUtilsActivity.class);
        i.putExtra(EXTRA_FRAGMENT, SHOW_DFU);
        i.putExtra(EXTRA_BOOT_MODE, bootMode);
        context.startActivity(i);
    }

    /**
     * Packs the arguments into a Bundle under the same keys the FACTORY_RESET branch reads. A null
     * context makes this a no-op.
     */
    public static void startFactoryReset(Context context, int deviceType, ArrayList<String> deviceList) {
        if (context == null)
            return;

        Bundle b = new Bundle();

        b.putInt("extra_device_type", deviceType);
        b.putStringArrayList("extra_device_list", deviceList);

        Intent i = new Intent(context, TrinityUtilsActivity.class);
        i.putExtra(EXTRA_FRAGMENT, FACTORY_RESET);
        i.putExtras(b);
        context.startActivity(i);
    }
}
