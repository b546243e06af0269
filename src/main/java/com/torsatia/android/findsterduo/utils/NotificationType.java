/*
 * Defines each kind of notification the app posts, as one enum constant that answers nine
 * accessors: large-icon resource, posting id, preference key, label, title and body text, sound
 * Uri, timeout in seconds, and priority. Several titles and bodies are String.format templates
 * with one or two %s slots. NotificationUtils reads icon(), id(), sound() and priority() when it
 * builds and posts a notification. It passes id() to NotificationManager.notify, so constants that
 * share an id replace each other's visible notification. Every value is returned from a method
 * body rather than stored, so sound() and CARE_MESSAGE's title query resources on each call.
 */
package com.torsatia.android.findsterduo.utils;

import android.media.RingtoneManager;
import android.net.Uri;

import com.torsatia.android.findsterduo.R;

/**
 * Each constant overrides all nine abstract methods instead of passing constructor arguments. The
 * enum body is therefore abstract, and the compiler rejects a new constant that leaves any method
 * unimplemented.
 */
public enum NotificationType {

    /**
     * Shares id 0 with GUARDIAN_DISCONNECTED and GUARDIAN_LOST. Posting any of the three replaces
     * whichever one is showing. Its title and body contain no placeholders, so they can be shown
     * without formatting.
     */
    GUARDIAN_CONNECTED {
        @Override
        public int icon() {
            return R.drawable.notification_connected;
        }

        @Override
        public int id() {
            return 0;
        }

        @Override
        public String key() {
            // Keys are literal strings, not built from ordinal(). Up to BLUETOOTH_DISCONNECTED the
            // suffix equals the constant's position (0 to 16). BLUETOOTH_OFF reuses key _16, so
            // every later suffix is one less than the ordinal; CARE_MESSAGE, at ordinal 21, has
            // _20. Reordering constants leaves every key unchanged.
            return "prefNotificationsArray_0";
        }

        @Override
        public String description() {
            return "Guardian Connected";
        }

        @Override
        public String notificationTitle() {
            return "Guardian connected";
        }

        @Override
        public String notificationDescription() {
            return "This module is now connected.";
        }

        @Override
        public Uri sound() {
            // The system default notification sound, looked up through RingtoneManager on every
            // call; most constants use it.
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            // Timeouts are 60 for the six leash and zone constants, 300 for LOW_BATTERY and 0 for
            // all others.
            return 0;
        }

        @Override
        public int priority() {
            // Given straight to NotificationCompat.Builder.setPriority by showReminder and
            // showAlertNotification. Every constant returns either 3 or 4.
            return 3;
        }


    },

    /**
     * Uses the same disconnected icon as DEVICE_DISCONNECTED and GUARDIAN_LOST. Its id 0 means it
     * replaces a showing GUARDIAN_CONNECTED notification.
     */
    GUARDIAN_DISCONNECTED {
        @Override
        public int icon() {
            return R.drawable.notification_disconnected;
        }

        @Override
        public int id() {
            return 0;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_1";
        }

        @Override
        public String description() {
            return "Guardian Disconnected";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    },

    /**
     * Shares id 1 with ENTER_VIRTUAL_LEASH, so an enter event replaces a showing leave event and
     * vice versa. Unlike the enter case, it plays the bundled warning sound.
     */
    LEAVE_VIRTUAL_LEASH {
        @Override
        public int icon() {
            return R.drawable.notification_leave_leash;
        }

        @Override
        public int id() {
            return 1;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_2";
        }

        @Override
        public String description() {
            return "Leave virtual Leash";
        }

        @Override
        public String notificationTitle() {
            // Each %s takes one argument, and String.format with too few arguments throws
            // MissingFormatArgumentException. For example, formatting with "Module A" gives
            // "Module A left Virtual Leash".
            return "%s left Virtual Leash";
        }

        @Override
        public String notificationDescription() {
            return "%s is now beyond the Virtual Leash radius.";
        }

        @Override
        public Uri sound() {
            // One of four constants, with ENTER_DANGER_ZONE, PANIC_BUTTON and LEAVE_SAFE_ZONE,
            // whose sound is the raw warning resource resolved through ResourceUtils.getSoundUri.
            // All other constants use the default notification sound.
            return ResourceUtils.getSoundUri(R.raw.warning_notifications);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Same id, timeout and priority as LEAVE_VIRTUAL_LEASH, but with its own icon and the default
     * sound.
     */
    ENTER_VIRTUAL_LEASH {
        @Override
        public int icon() {
            return R.drawable.notification_enter_leash;
        }

        @Override
        public int id() {
            return 1;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_3";
        }

        @Override
        public String description() {
            return "Enter virtual leash";
        }

        @Override
        public String notificationTitle() {
            return "%s entered Virtual Leash";
        }

        @Override
        public String notificationDescription() {
            return "%s is now within the Virtual Leash radius.";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Id 2 is shared by four zone constants: leaving or entering a danger zone or a safe zone.
     * Only the latest of these events stays visible.
     */
    LEAVE_DANGER_ZONE {
        @Override
        public int icon() {
            return R.drawable.notification_leave_danger_fence;
        }

        @Override
        public int id() {
            return 2;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_4";
        }

        @Override
        public String description() {
            return "Leave danger Zone";
        }

        @Override
        public String notificationTitle() {
            return "%s has left a fence";
        }

        @Override
        public String notificationDescription() {
            // The two %s slots are filled in order from the format arguments. For example,
            // format(this, "Module A", "Park") gives "Module A left Danger Zone: Park".
            return "%s left Danger Zone: %s";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Plays the warning sound, while LEAVE_DANGER_ZONE uses the default. This is the reverse of
     * the leash pair, where leaving is the case with the warning sound.
     */
    ENTER_DANGER_ZONE {
        @Override
        public int icon() {
            return R.drawable.notification_enter_danger_fence;
        }

        @Override
        public int id() {
            return 2;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_5";
        }

        @Override
        public String description() {
            return "Enter danger Zone";
        }

        @Override
        public String notificationTitle() {
            return "%s has entered a fence";
        }

        @Override
        public String notificationDescription() {
            return "%s entered Danger Zone: %s";
        }

        @Override
        public Uri sound() {
            return ResourceUtils.getSoundUri(R.raw.warning_notifications);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * The only constant with id 3, so no other kind replaces a panic notification. Its title
     * carries the %s slot and it has no timeout.
     */
    PANIC_BUTTON {
        @Override
        public int icon() {
            return R.drawable.notification_panic_button;
        }

        @Override
        public int id() {
            return 3;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_6";
        }

        @Override
        public String description() {
            return "Panic Button";
        }

        @Override
        public String notificationTitle() {
            return "%s has pressed the panic button.";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return ResourceUtils.getSoundUri(R.raw.warning_notifications);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Shares id 4 and the same priority with DEVICE_NO_BATTERY. At 300 seconds, its timeout is the
     * largest in the enum.
     */
    LOW_BATTERY {
        @Override
        public int icon() {
            return R.drawable.notification_low_battery;
        }

        @Override
        public int id() {
            return 4;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_7";
        }

        @Override
        public String description() {
            return "Low Battery";
        }

        @Override
        public String notificationTitle() {
            // The placeholder ends the title. For example, formatting with "Module A" gives "Low
            // battery warning - Module A".
            return "Low battery warning - %s";
        }

        @Override
        public String notificationDescription() {
            return "The battery on %s is getting low.";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 300;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Id 5 is shared with DEVICE_DISCONNECTED and DEVICE_LOST. It reuses GUARDIAN_CONNECTED's icon
     * and body text, but its title has a %s slot for formatting.
     */
    DEVICE_CONNECTED {
        @Override
        public int icon() {
            return R.drawable.notification_connected;
        }

        @Override
        public int id() {
            return 5;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_8";
        }

        @Override
        public String description() {
            return "Findster Connected";
        }

        @Override
        public String notificationTitle() {
            return "%s connected";
        }

        @Override
        public String notificationDescription() {
            return "This module is now connected.";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    },

    /**
     * Same icon and priority as GUARDIAN_DISCONNECTED, but id 5, so it replaces device
     * notifications rather than guardian ones.
     */
    DEVICE_DISCONNECTED {
        @Override
        public int icon() {
            return R.drawable.notification_disconnected;
        }

        @Override
        public int id() {
            return 5;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_9";
        }

        @Override
        public String description() {
            return "Findster Disconnected";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    },

    /**
     * Differs from DEVICE_DISCONNECTED by its own connection-lost icon and priority 4 instead of
     * 3.
     */
    DEVICE_LOST {
        @Override
        public int icon() {
            return R.drawable.notification_connection_lost;
        }

        @Override
        public int id() {
            return 5;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_10";
        }

        @Override
        public String description() {
            return "Findster Lost";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Shares the disconnected icon and id 0 with GUARDIAN_DISCONNECTED, but has a plain-text title
     * of its own.
     */
    GUARDIAN_LOST {
        @Override
        public int icon() {
            return R.drawable.notification_disconnected;
        }

        @Override
        public int id() {
            return 0;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_11";
        }

        @Override
        public String description() {
            return "Guardian Lost";
        }

        @Override
        public String notificationTitle() {
            return "Guardian connection lost.";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    },

    /**
     * Its only placeholder is in the body, not the title. It uses the generic bell icon and the
     * unique id 6.
     */
    GPS_ACQUIRED {
        @Override
        public int icon() {
            return R.drawable.ic_bell;
        }

        @Override
        public int id() {
            return 6;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_12";
        }

        @Override
        public String description() {
            return "GPS acquired";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "%s is now live.";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Uses the launcher icon and the unique id 7. showReminder takes its visible text from its own
     * arguments and uses the type only for the icon, priority and id.
     */
    DAILY_REMINDER {
        @Override
        public int icon() {
            return R.mipmap.ic_launcher;
        }

        @Override
        public int id() {
            return 7;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_13";
        }

        @Override
        public String description() {
            return "";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Its title template is identical to LEAVE_DANGER_ZONE's, so only the body, "Safe Zone" versus
     * "Danger Zone", tells the two apart once formatted.
     */
    LEAVE_SAFE_ZONE {
        @Override
        public int icon() {
            return R.drawable.notification_leave_fence;
        }

        @Override
        public int id() {
            return 2;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_14";
        }

        @Override
        public String description() {
            return "Leave safe zone";
        }

        @Override
        public String notificationTitle() {
            return "%s has left a fence";
        }

        @Override
        public String notificationDescription() {
            return "%s left Safe Zone: %s";
        }

        @Override
        public Uri sound() {
            return ResourceUtils.getSoundUri(R.raw.warning_notifications);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Its title template matches ENTER_DANGER_ZONE's; unlike that constant, it plays the default
     * sound.
     */
    ENTER_SAFE_ZONE {
        @Override
        public int icon() {
            return R.drawable.notification_enter_fence;
        }

        @Override
        public int id() {
            return 2;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_15";
        }

        @Override
        public String description() {
            return "Enter safe zone";
        }

        @Override
        public String notificationTitle() {
            return "%s has entered a fence";
        }

        @Override
        public String notificationDescription() {
            return "%s entered Safe Zone: %s";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 60;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Id 8, plain text with no placeholders. BLUETOOTH_OFF copies every value from this constant.
     */
    BLUETOOTH_DISCONNECTED {
        @Override
        public int icon() {
            return R.drawable.notification_bluetooth_off;
        }

        @Override
        public int id() {
            return 8;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_16";
        }

        @Override
        public String description() {
            return "Bluetooth Off";
        }

        @Override
        public String notificationTitle() {
            return "All Modules disconnected - Bluetooth off";
        }

        @Override
        public String notificationDescription() {
            return "Your phone’s Bluetooth is off, please turn it on.";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    BLUETOOTH_OFF {
        @Override
        public int icon() {
            // BLUETOOTH_OFF delegates all nine methods to BLUETOOTH_DISCONNECTED. The two
            // constants differ only in name and ordinal, and any edit to BLUETOOTH_DISCONNECTED
            // changes both. Their shared id 8 also makes them replace each other.
            return BLUETOOTH_DISCONNECTED.icon();
        }

        @Override
        public int id() {
            return BLUETOOTH_DISCONNECTED.id();
        }

        @Override
        public String key() {
            return BLUETOOTH_DISCONNECTED.key();
        }

        @Override
        public String description() {
            return BLUETOOTH_DISCONNECTED.description();
        }

        @Override
        public String notificationTitle() {
            return BLUETOOTH_DISCONNECTED.notificationTitle();
        }

        @Override
        public String notificationDescription() {
            return BLUETOOTH_DISCONNECTED.notificationDescription();
        }

        @Override
        public Uri sound() {
            return BLUETOOTH_DISCONNECTED.sound();
        }

        @Override
        public int timeOutSeconds() {
            return BLUETOOTH_DISCONNECTED.timeOutSeconds();
        }

        @Override
        public int priority() {
            return BLUETOOTH_DISCONNECTED.priority();
        }


    },

    /**
     * The unique id 9, the launcher icon and priority 3.
     */
    ACHIEVEMENTS {
        @Override
        public int icon() {
            return R.mipmap.ic_launcher;
        }

        @Override
        public int id() {
            return 9;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_17";
        }

        @Override
        public String description() {
            return "";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    },

    /**
     * Shares id 4 with LOW_BATTERY, so either replaces the other. It has its own no-battery icon
     * and no timeout.
     */
    DEVICE_NO_BATTERY {
        @Override
        public int icon() {
            return R.drawable.notification_no_battery;
        }

        @Override
        public int id() {
            return 4;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_18";
        }

        @Override
        public String description() {
            return "No Battery";
        }

        @Override
        public String notificationTitle() {
            return "";
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    /**
     * Shares id 10 with CARE_MESSAGE. The body ends with a newline character, which is part of the
     * displayed text.
     */
    APP_STILL_RUNNING {
        @Override
        public int icon() {
            return R.drawable.ic_warning;
        }

        @Override
        public int id() {
            return 10;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_19";
        }

        @Override
        public String description() {
            return "";
        }

        @Override
        public String notificationTitle() {
            return "A walk is still active";
        }

        @Override
        public String notificationDescription() {
            return "If you're done, end the walk to save battery! Tap here to re-open the App.\n";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 4;
        }


    },

    CARE_MESSAGE {
        @Override
        public int icon() {
            return R.drawable.care_logo;
        }

        @Override
        public int id() {
            return 10;
        }

        @Override
        public String key() {
            return "prefNotificationsArray_20";
        }

        @Override
        public String description() {
            return "";
        }

        @Override
        public String notificationTitle() {
            // The only title resolved from a string resource through ResourceUtils rather than a
            // literal, so it is looked up on each call.
            return ResourceUtils.getString(R.string.findster_care);
        }

        @Override
        public String notificationDescription() {
            return "";
        }

        @Override
        public Uri sound() {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        @Override
        public int timeOutSeconds() {
            return 0;
        }

        @Override
        public int priority() {
            return 3;
        }


    };

    /**
     * Icon and id are Android resource and notification ids. The key is a preference key, and the
     * description is a plain label.
     */
    public abstract int icon();
    public abstract int id();
    public abstract String key();
    public abstract String description();

    /**
     * These may contain %s slots and must be run through String.format with matching arguments
     * before display.
     */
    public abstract String notificationTitle();
    public abstract String notificationDescription();

    /**
     * The sound Uri, timeout in seconds and priority used for this kind of notification.
     */
    public abstract Uri sound();
    public abstract int timeOutSeconds();
    public abstract int priority();

}
