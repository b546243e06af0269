/*
 * Defines the strings shared by the analytics code: user property names, the keys under which
 * AnalyticsBuilder stores an event's fields, and nested interfaces grouping the values for an
 * event's category, action and label. Interface fields are implicitly public static final, so each
 * nested group acts as a namespace of constants. Adapters receive these exact strings. Changing a
 * value therefore changes what is recorded and separates new data from data already recorded under
 * the old value.
 */
package com.torsatia.android.findsterduo.analytics;

public class AnalyticsConstants {
    /**
     * These user property names are passed to each adapter's setUserProperty. Some are snake_case
     * and others contain spaces and capitals, and the recorded name is exactly the string given
     * here.
     */
    public static final String USER_PROPERTY_ID = "id";
    public static final String USER_PROPERTY_UUID = "uuid";
    public static final String USER_PROPERTY_OFFLINE_REGION_COUNT = "Offline Regions";
    public static final String USER_PROPERTY_FIRST_NAME = "first_name";
    public static final String USER_PROPERTY_LAST_NAME = "last_name";
    public static final String USER_PROPERTY_EMAIL = "email";
    public static final String USER_PROPERTY_NPS = "Nps";
    public static final String USER_PROPERTY_HAS_CARE_SUBSCRIPTION = "Care Subscription";
    public static final String USER_PROPERTY_HAS_CARE_AVAILABLE = "Care Available";

    public static final String EVENT_PROPERTY_DEVICE = "device";
    /**
     * These are the keys inside an event map: AnalyticsBuilder writes category, action, label,
     * value and campaignUrl under them.
     */
    public static final String EVENT_CAMPAIGN_URL = "campaignUrl";
    public static final String EVENT_CATEGORY = "category";
    public static final String EVENT_ACTION = "action";
    public static final String EVENT_LABEL = "label";
    public static final String EVENT_VALUE = "value";
    public static final String EVENT_NAME = "name";

    public static final String EVENT_PAGEVIEW = "page_view";

    /**
     * Values for the category key; trackClick in AnalyticsTrackers uses Click. Some constant names
     * differ from their values: FactoryReset is recorded as "format" and Unpair as "remove".
     * Search recorded data by the value, not by the constant name.
     */
    public interface Category {
        String Findster = "findster";
        String Walk = "walk";
        String Guardian = "guardian";
        String Share = "share";
        String Care = "care";
        String Fence = "fence";
        String StopWalk = "stop_walk";
        String StartWalk = "start_walk";
        String AssistNow = "assistNow";
        String FactoryReset = "format";
        String Unpair = "remove";
        String FWUpdate = "firmware_update";
        String Pair = "pair";
        String WalkStatistics = "walk_statistics";
        String App = "app";
        String Click = "click";
        String HelpCenter = "help_center";
        String Badge = "badge";
        String Troubleshoot = "troubleshoot";
        String OfflineRegion = "offline_region";
        String Notification = "notification";
        String Phone = "phone";
        String Nps = "nps";
        String SignUp = "signup";
        String Login = "login";
        String ForgotPassword = "forgot_password";
        String OfflineLocationSync = "offline_location_sync";
        String OfflineActivitySync = "offline_activity_sync";
        String Logout = "logout";
    }

    /**
     * Values for the action key. Several constants share a value: DeleteFence and
     * OfflineRegionDelete are both "delete", and Findster and FindsterShare are both "findster".
     * The action alone therefore cannot tell those events apart.
     */
    public interface Action {
        String AssistNowOnline = "online";
        String AssistNowOffline = "offline";
        String NotificationClick = "notification";
        String Location = "location";
        String Bluetooth = "bluetooth";
        String HelpCenterSearch = "search";
        String MenuClick = "menu";
        String AboutClick = "about";
        String CarePlansClick = "care_plans";
        String BackButtonClick = "back_button";
        String CareOnboardingClick = "care_onboarding";
        String LiveTrackingClick = "live_tracking";
        String ProfileClick = "profile";
        String CareSubscription = "subscription";
        String FindsterShare = "findster";
        String CreateFence = "create";
        String UpdateFence = "update";
        String DeleteFence = "delete";
        String OfflineRegionDownload = "download";
        String OfflineRegionDelete = "delete";
        String AskForFeedback = "ask-for-feedback";
        String AskForRating = "ask-for-rating";
        String AskEnjoying = "ask-enjoying";
        String BadgeLevelUp = "level_up";
        String BadgeNew = "new_badge";
        String Badge1stbadge = "first_badge";
        String Findster = "findster";
        String Guardian = "guardian";
        String Share = "share";
        String History = "history";
        String AcceptShare = "accept";
        String RejectShare = "reject";
        String RemoveShare = "remove";
        String Leaderboard = "leaderboard";
    }

    /**
     * Values for the label key, the third field that trackEvent(category, action, label) stores.
     */
    public interface Label {
        String Finish = "finish";
        String Cancel = "cancel";
        String Back = "back";
        String FindsterDailyLocation = "daily_location";
        String FindsterDailyActivity = "daily_activity";
        String DeviceDisconnected = "disconnected";
        String DeviceConnected = "connected";
        String DeviceInvalidSecret = "invalid_secret";
        String ClickHelpCenter = "help_center";
        String Created = "created";
        String Disable = "disable";
        /**
         * ON and OFF are recorded in lowercase, as "on" and "off".
         */
        String ON = "on";
        String OFF = "off";
        String Success = "success";
        String ClickProfileTroubleshoot = "troubleshoot";
        String ClickProfileFactoryReset = "factory_reset";
        String ClickFeedbackMenu = "feedback";
        String DeviceOutOfRange = "out_of_range";
        String DeviceTurnedOff = "turned_off";
        String DeviceModeChanged = "mode_changed";
        String Failure = "failure";
        String Request = "request";
        String Timeout = "timeout";
        String Error = "error";
        String Enable = "enable";
        String Start = "start";
        String End = "end";
    }

    public interface Screen {
    }
}
