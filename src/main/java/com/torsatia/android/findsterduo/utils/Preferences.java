/*
 * Wraps the app's default SharedPreferences in typed getters and setters for launch stats, NPS
 * timing, map and unit choices, notifications, home location and care-screen flags. Each setter
 * opens its own editor and calls apply(), which updates the in-memory values at once and writes to
 * disk in the background, so a read right after a write sees the new value. Enum choices are
 * stored by ordinal, so the order of the enum constants defines what a stored integer means.
 * Getters supply defaults for absent keys; the map type, distance unit and low-power getters also
 * write that default back. Some keys are built at runtime from a prefix plus a question id or a
 * day string, and clear() wipes everything except the care-dot state.
 */
package com.torsatia.android.findsterduo.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;
import java.util.Map;

import org.droidparts.Injector;

public class Preferences {

    /**
     * These strings are the names the values are saved under, so renaming one leaves its old saved
     * value unread.
     */
    private static final String FIRST_LAUNCH = "prefFirstLaunch";
    private static final String LAST_LAUNCH = "prefLastLaunch";
    private static final String LAUNCH_COUNT = "prefLaunchCount";
    private static final String DID_SIGNIN = "prefDidSignIn";
    private static final String SHOW_INTRO = "prefShowIntro";
    private static final String NEED_DOWNLOAD_OFFLINE_REGION = "prefNeedDownloadOfflineRegion";
    private static final String MAP_TYPE = "prefMapType";
    private static final String DISTANCE_UNIT = "prefMapDistance";
    private static final String MAP_ENVIRONMENT = "prefMapEnvironment";
    private static final String NOTIFICATIONS = "prefNotifications";
    private static final String NOTIFICATIONS_DAILY_REMINDERS_ENABLED = "prefDailyReminders";
    private static final String NOTIFICATIONS_DAILY_REMINDERS_TIME = "prefDailyRemindersTime";
    private static final String NOTIFICATIONS_GPS_ACQUIRED = "prefNotificationAcquired";
    private static final String SHOW_GPS_OFF_DIALOG = "prefShowGpsOffDialog";
    private static final String SHAKE_FEECBACK = "prefShakeFeedback";
    private static final String WEIGHT_UNIT = "prefWeightUnit";
    private static final String HOME_WIFI = "prefHomeWifi";
    private static final String HOME_LAT = "prefHomeLat";
    private static final String HOME_LON = "prefHomeLon";
    private static final String HOME_RADIUS = "prefHomeRadius";
    private static final String HOME_LAST_UPDATE = "prefHomeLastUpdate";
    private static final String HOME_ENABLE = "prefHomeEnable";
    private static final String SHOW_AUTOSTART_PERMISSION_COUNT = "prefAutostartCount";
    private static final String SHOW_BATTERY_OPTIMIZATION_PERMISSION_COUNT = "prefBattOptiCount";
    private static final String SHOW_CARE_MENU_DOT = "prefShowCareMenuDot";
    /**
     * Unlike most keys above, this one and the ones below are public, so other classes can refer
     * to these key strings directly.
     */
    public static final String LOW_POWER = "prefTrinityLowPower";


    public static final String SHOW_CARE_PROFILE_BANNER = "prefShowCareProfileBanner";
    public static final String SHOW_WALK_BANNER = "prefShowWalkBanner";
    public static final String SHOW_SHARE_WALK_DIALOG = "prefShowShareWalk";
    /**
     * Used as a prefix: the question id is appended, so id 42 is stored under
     * "prefCareProfileAnswer42".
     */
    public static final String SHOW_CARE_PROFILE_QUESTIONS_TO_ANSWER_PREFIX = "prefCareProfileAnswer";


    private static final String NPS_LAST_GET_TS = "npsLastGetTs";
    private static final String NPS_DAY_0 = "npsDay_zero";
    private static final String NPS_DAY = "npsDay";

    // ------------------------------------------------------------------------

    private SharedPreferences sharedPref;

    /**
     * Every instance reads the same app-wide default preferences file, so separate instances share
     * one state. Injector must already hold an application context when this runs.
     */
    public Preferences() {
        sharedPref = PreferenceManager.getDefaultSharedPreferences(Injector.getApplicationContext());
    }


    // maintains the care profile answers
    //------------------------------------------------------------------------

    public void setQuestionToAnswer(long id, int answerId){
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // Each question id gets its own key, so answers for different questions never overwrite
        // each other.
        sharedPrefEditor.putInt(SHOW_CARE_PROFILE_QUESTIONS_TO_ANSWER_PREFIX + id, answerId);
        sharedPrefEditor.apply();
    }

    public int getQuestionToAnswer(long id){
        // An unanswered question returns 0, which looks the same as a stored answer id of 0.
        return sharedPref.getInt(SHOW_CARE_PROFILE_QUESTIONS_TO_ANSWER_PREFIX + id, 0);
    }

    /**
     * Records when NPS was last fetched; needGetNps measures the hour against this value.
     */
    public void setNpsLatGetTs(long ts) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putLong(NPS_LAST_GET_TS, ts);
        sharedPrefEditor.apply();
    }

    /**
     * Returns true once more than 3,600,000 ms have passed since the stored time. With nothing
     * stored the baseline is 0, so the first check is true. Example: stored 10:00:00, now 10:59
     * gives false, and now 11:00:00.001 gives true because the test is strictly greater.
     */
    public boolean needGetNps() {
        long lastTsInSharedPreferences = sharedPref.getLong(NPS_LAST_GET_TS, 0);
        long now = new Date().getTime();
        // check at least an hour away
        return (now - lastTsInSharedPreferences > 1000 * 60 * 60);
    }

    // day 0
    public void setNpsDay0(long ts) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putLong(NPS_DAY_0, ts);
        sharedPrefEditor.apply();
    }

    /**
     * Returns 0 when day zero was never recorded.
     */
    public long getNpsDay0() {
        return sharedPref.getLong(NPS_DAY_0, 0);
    }

    // each day
    public boolean hasNpsForDay(String day) {
        // Appending the char '_' to a String concatenates it, so day "3" gives the key "npsDay_3".
        String day_key = NPS_DAY + '_' + day;
        // Only checks that the key exists; the stored score itself is not read back by this class.
        return sharedPref.contains(day_key);
    }

    public void setNpsForDay(String day, int nps) {
        String day_key = NPS_DAY + '_' + day;
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(day_key, nps);
        sharedPrefEditor.apply();
    }

    public boolean needShowIntro() {
        // Defaults to true, so a fresh install shows the intro until setShowIntro(false) is
        // called.
        return sharedPref.getBoolean(SHOW_INTRO, true);
    }

    public void setShowIntro(boolean showIntro) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(SHOW_INTRO, showIntro);
        sharedPrefEditor.apply();
    }

    public boolean needDownloadRegion() {
        // Defaults to true, so the offline region counts as needed until it is marked done.
        return sharedPref.getBoolean(NEED_DOWNLOAD_OFFLINE_REGION, true);
    }

    public void setDownloadRegion(boolean mustDownload) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(NEED_DOWNLOAD_OFFLINE_REGION, mustDownload);
        sharedPrefEditor.apply();
    }

    public MapType getMapType() {
        // -1 marks "never stored", because valid ordinals start at 0.
        int mapType = sharedPref.getInt(MAP_TYPE, -1);
        if (mapType == -1) {
            // Persists the default so later reads, and any change listeners, see a real value.
            setMapType(MapType.SATELLITE);
            return MapType.SATELLITE;
        } else {
            // a stored index out of range falls back to satellite

            try {
                // The stored integer is used as an ordinal, e.g. 0 gives NORMAL and 2 gives
                // HYBRID.
                return MapType.values()[mapType];

            } catch (ArrayIndexOutOfBoundsException e) {
                setMapType(MapType.SATELLITE);
                return MapType.SATELLITE;
            }
        }
    }

    public void setMapType(MapType mapType) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // Only the ordinal is saved, so the enum's constant order must stay stable.
        sharedPrefEditor.putInt(MAP_TYPE, mapType.ordinal());
        sharedPrefEditor.apply();
    }

    /**
     * Matches against the lowercased toString() labels, so the accepted strings are "standard",
     * "satellite" and "hybrid". Matching is case-sensitive. Null or any other string leaves the
     * stored map type unchanged.
     */
    public void setMapType(String mapType) {
        if (mapType == null) return;

        MapType type = null;
        if (mapType.equals(MapType.NORMAL.toString().toLowerCase())) {
            type = MapType.NORMAL;
        } else if (mapType.equals(MapType.SATELLITE.toString().toLowerCase())) {
            type = MapType.SATELLITE;
        } else if (mapType.equals(MapType.HYBRID.toString().toLowerCase())) {
            type = MapType.HYBRID;
        }

        if (type != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putInt(MAP_TYPE, type.ordinal());
            sharedPrefEditor.apply();
        }
    }

    public void setDistanceUnit(DistanceUnit distanceUnit) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(DISTANCE_UNIT, distanceUnit.ordinal());
        sharedPrefEditor.apply();
    }

    /**
     * Accepts the exact strings "metric" or "imperial" returned by getUnitSystem(). Anything else,
     * including null, changes nothing.
     */
    public void setDistanceUnit(String distanceUnit) {
        if (distanceUnit == null) return;

        DistanceUnit unit = null;
        if (distanceUnit.equals(DistanceUnit.METER.getUnitSystem())) {
            unit = DistanceUnit.METER;
            // The weight unit is written in its own edit before the distance unit, so the two
            // values are two separate apply() calls, not one.
            setWeightUnit(WeightUnit.KILOGRAMS);

        } else if (distanceUnit.equals(DistanceUnit.YARD.getUnitSystem())) {
            unit = DistanceUnit.YARD;
            setWeightUnit(WeightUnit.POUNDS);
        }

        if (unit != null) {
            SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
            sharedPrefEditor.putInt(DISTANCE_UNIT, unit.ordinal());
            sharedPrefEditor.apply();
        }
    }

    public DistanceUnit getDistanceUnit() {
        // -1 means absent; YARD is the default and is persisted on first read.
        int unit = sharedPref.getInt(DISTANCE_UNIT, -1);
        if (unit == -1) {
            setDistanceUnit(DistanceUnit.YARD);
            return DistanceUnit.YARD;
        } else {
            // Indexes values() by the stored ordinal: 0 is METER and 1 is YARD.
            return DistanceUnit.values()[unit];
        }
    }

    public void setWeightUnit(WeightUnit weightUnit) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(WEIGHT_UNIT, weightUnit.ordinal());
        sharedPrefEditor.apply();
    }

    public WeightUnit getWeightUnit() {
        // Derived from the distance unit, not read from the weight-unit key: METER gives KILOGRAMS
        // and anything else gives POUNDS. Calling getDistanceUnit may also persist the YARD
        // default.
        if (getDistanceUnit() == DistanceUnit.METER) {
            return WeightUnit.KILOGRAMS;
        }
        return WeightUnit.POUNDS;
    }

    public Environment getMapEnvironment() {
        // Absent means CROWDED (ordinal 2). Ordinals here run PARK 0, CITY 1, CROWDED 2, which
        // differs from each constant's value().
        return Environment.values()[sharedPref.getInt(MAP_ENVIRONMENT, Environment.CROWDED.ordinal())];
    }

    public void setMapEnvironment(Environment environment) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(MAP_ENVIRONMENT, environment.ordinal());
        sharedPrefEditor.apply();
    }

    public void setNotificationsEnabled(boolean enabled) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(NOTIFICATIONS, enabled);
        sharedPrefEditor.apply();
    }

    public boolean isNotificationsEnabled() {
        return sharedPref.getBoolean(NOTIFICATIONS, true);
    }

    /**
     * Boxed Boolean lets callers pass null to mean "leave as is"; a null type or flag writes
     * nothing.
     */
    public void setNotificationEnabled(NotificationType type, Boolean enabled) {
        if (type == null) return;
        if (enabled == null) return;

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // Each notification type keeps its own flag under the key its key() returns.
        sharedPrefEditor.putBoolean(type.key(), enabled);
        sharedPrefEditor.apply();
    }

    public boolean isNotificationEnabled(NotificationType type) {
        // A null type reports disabled, while a known type with no stored flag reports enabled.
        if (type == null) return false;

        // notifications default is enabled for all
        return sharedPref.getBoolean(type.key(), true);
    }

    public void setNotificationDailyReminder(boolean enabled) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(NOTIFICATIONS_DAILY_REMINDERS_ENABLED, enabled);
        sharedPrefEditor.apply();
    }

    public boolean isNotificationDailyReminderEnable() {
        // Daily reminders start off, unlike the other notification flags, which default to on.
        return sharedPref.getBoolean(NOTIFICATIONS_DAILY_REMINDERS_ENABLED, false);
    }

    public void setDailyReminderTime(long time) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putLong(NOTIFICATIONS_DAILY_REMINDERS_TIME, time);
        sharedPrefEditor.apply();
    }

    public long getDailyReminderTime() {
        // default 18:00
        return sharedPref.getLong(NOTIFICATIONS_DAILY_REMINDERS_TIME, 1000 * 60 * 60 * 18);
    }

    public boolean showGPSNotification() {
        return sharedPref.getBoolean(NOTIFICATIONS_GPS_ACQUIRED, true);
    }

    public void setShowGPSNotification(boolean showNotification) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(NOTIFICATIONS_GPS_ACQUIRED, showNotification);
        sharedPrefEditor.apply();
    }

    public boolean didSignIn() {
        return sharedPref.getBoolean(DID_SIGNIN, false);
    }

    public void setDidSignIn(boolean didSignIn) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(DID_SIGNIN, didSignIn);
        sharedPrefEditor.apply();
    }

    public boolean shakeToFeedback() {
        // Defaults to false, so shake-to-feedback is off until turned on.
        return sharedPref.getBoolean(SHAKE_FEECBACK, false);
    }

    public void setShakeToFeedback(Boolean shakeToFeedback) {
        if (shakeToFeedback == null) return;

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(SHAKE_FEECBACK, shakeToFeedback);
        sharedPrefEditor.apply();
    }

    public boolean showGpsOffDialog() {
        return sharedPref.getBoolean(SHOW_GPS_OFF_DIALOG, true);
    }

    /**
     * The flag is inverted: passing true (dismissed) stores false, so showGpsOffDialog then
     * returns false.
     */
    public void setGpsOffDialog(boolean dismissed) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(SHOW_GPS_OFF_DIALOG, !dismissed);
        sharedPrefEditor.apply();
    }

    public void appLaunched() {
        // One editor collects the count and both launch times, so they are applied together.
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        // Adds 1 to the stored count; the first launch reads 0 and stores 1.
        Long launch_count = sharedPref.getLong(LAUNCH_COUNT, 0) + 1;
        sharedPrefEditor.putLong(LAUNCH_COUNT, launch_count);
        // Get date of first launch
        Long date_firstLaunch = sharedPref.getLong(FIRST_LAUNCH, 0);
        // The first-launch time is written only while the key is absent or 0, so the earliest
        // launch is kept on later calls.
        if (date_firstLaunch == 0) {
            sharedPrefEditor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        // Set date of last launch
        sharedPrefEditor.putLong(LAST_LAUNCH, System.currentTimeMillis());
        sharedPrefEditor.apply();
    }

    public long getLaunchCount() {
        return sharedPref.getLong(LAUNCH_COUNT, 0);
    }

    public Date getFirstLaunchDate() {
        // When nothing was stored, this returns the epoch start, Date(0).
        return new Date(sharedPref.getLong(FIRST_LAUNCH, 0));
    }

    public Date getLastLaunchDate() {
        return new Date(sharedPref.getLong(LAST_LAUNCH, 0));
    }

    public LowPowerMode getLowPowerMode() {
        // -1 means absent; NOT_SET is written back so the key exists afterwards.
        int lpm = sharedPref.getInt(LOW_POWER, -1);
        if (lpm == -1) {
            setLowPower(LowPowerMode.NOT_SET);
            return LowPowerMode.NOT_SET;
        } else {
            return LowPowerMode.values()[lpm];
        }
    }

    public boolean isLowPowerModeActive() {
        return false;
    }

    /**
     * Treats the integer as an ordinal and checks its range first: 2 stores ALWAYS_ENABLE, while
     * -1 or 3 is ignored, as is null.
     */
    public void setLowPower(Integer lowPower) {
        if (lowPower == null) return;

        LowPowerMode[] modes = LowPowerMode.values();
        if (lowPower >= 0 && lowPower < modes.length) {
            setLowPower(modes[lowPower]);
        }
    }

    /**
     * Null writes nothing; otherwise the ordinal is stored under LOW_POWER.
     */
    public void setLowPower(LowPowerMode lowPowerMode){
        if (lowPowerMode == null) return;

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putInt(LOW_POWER, lowPowerMode.ordinal());
        sharedPrefEditor.apply();
    }

    /**
     * Android's SharedPreferences keeps only a weak reference to listeners, so the caller must
     * hold its own reference or the listener can be collected.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        sharedPref.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener){
        sharedPref.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public void setHomeWifi(String ssid) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putString(HOME_WIFI, ssid);
        sharedPrefEditor.apply();
    }

    public String getHomeWifi() {
        // Returns null when no home Wi-Fi has been saved.
        return sharedPref.getString(HOME_WIFI, null);
    }

    /**
     * Latitude and longitude are cast from double to float, keeping about seven significant
     * digits. The radius and update time go into the same edit, so all four values apply together.
     */
    public void setHomeLocation (LL latLng, int radius, Date updateDate) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putFloat(HOME_LAT, (float) latLng.getLatitude());
        sharedPrefEditor.putFloat(HOME_LON, (float) latLng.getLongitude());
        sharedPrefEditor.putInt(HOME_RADIUS, radius);
        sharedPrefEditor.putLong(HOME_LAST_UPDATE, updateDate.getTime());
        sharedPrefEditor.apply();
    }

    public void setHomeLocationEnable (Boolean enable) {
        if (enable == null) return;

        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putBoolean(HOME_ENABLE, enable);
        sharedPrefEditor.apply();
    }

    public boolean isHomeLocationEnable() {
        return sharedPref.getBoolean(HOME_ENABLE, false);
    }

    public LL getHomeLocation() {
        // Absent coordinates read as 0, 0.
        float lat = sharedPref.getFloat(HOME_LAT, 0);
        float lon = sharedPref.getFloat(HOME_LON, 0);
        return new LL(lat, lon);
    }

    public int getHomeRadius () {
        // Defaults to 10 here, but hasHomeLocationSet reads the radius with default 0, so an
        // absent radius still counts as unset there.
        return sharedPref.getInt(HOME_RADIUS, 10);
    }


    public void setHomeLocationLastUpdate(Date date) {
        SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        sharedPrefEditor.putLong(HOME_LAST_UPDATE, date.getTime());
        sharedPrefEditor.apply();
    }

    public Date getHomeLocationLastUpdate() {
        return new Date(sharedPref.getLong(HOME_LAST_UPDATE, 0));
    }

    public boolean hasHomeLocationSet() {
        // All three of radius, latitude and longitude must be non-zero. A stored value of exactly
        // 0 is treated the same as an absent one.
        boolean hasRadiiSet, hasLatSet, hasLonSet;
        int radius = sharedPref.getInt(HOME_RADIUS, 0);
        hasRadiiSet = radius != 0;
        float lat = sharedPref.getFloat(HOME_LAT, 0);
        hasLatSet = lat != 0;
        float lon = sharedPref.getFloat(HOME_LON, 0);
        hasLonSet = lon != 0;

        return hasRadiiSet && hasLatSet && hasLonSet;
    }

    /**
     * Stores the given count as is; the caller does any counting.
     */
    public void setAutostartScreenCout(int count) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SHOW_AUTOSTART_PERMISSION_COUNT, count);
        editor.apply();
    }

    public  int getAutostartScreenCout() {
        return sharedPref.getInt(SHOW_AUTOSTART_PERMISSION_COUNT, 0);
    }

    /**
     * Stores the given count as is; absent reads back as 0.
     */
    public void setBattOptimizationScreenCout(int count) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(SHOW_BATTERY_OPTIMIZATION_PERMISSION_COUNT, count);
        editor.apply();
    }

    public int getBattOptimizationScreenCout() {
        return sharedPref.getInt(SHOW_BATTERY_OPTIMIZATION_PERMISSION_COUNT, 0);
    }

    public void setCareAsSeen(boolean seen) {
        SharedPreferences.Editor editor = sharedPref.edit();
        // Stored as an int (1 seen, 0 unseen), not a boolean, so that "never set" stays
        // distinguishable as -1 in showCareMenuDot and clear.
        editor.putInt(SHOW_CARE_MENU_DOT, seen ? 1 : 0);
        editor.apply();
    }

    /**
     * Care known to the account shows its dot and introduction until the care screen is seen; a
     * seen care stays seen.
     */
    public void introduceCare() {
        // Writes "unseen" only when the key is absent, so a care screen already marked seen is
        // never reset.
        if (!sharedPref.contains(SHOW_CARE_MENU_DOT)) {
            setCareAsSeen(false);
        }
    }

    public boolean showCareMenuDot() {
        // True only for a stored 0; both absent (-1) and seen (1) give false.
        return sharedPref.getInt(SHOW_CARE_MENU_DOT, -1) == 0;
    }

    /**
     * Lets callers store a flag under any key they choose; such keys share this file with the
     * fixed keys above.
     */
    public void setCustomBooleanPreference(String key, boolean value) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getCustomBooleanPreference(String key) {
        // Custom flags read as true until they are explicitly set.
        return sharedPref.getBoolean(key, true);
    }

    public void clear() {
        // The care-dot state is read before clear() and written back in the same edit, so it
        // survives a reset; a value that was never set stays absent.
        int showMenuDot = sharedPref.getInt(SHOW_CARE_MENU_DOT, -1);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Within one Android editor, clear() runs before the puts regardless of call order, so the
        // restored care-dot value is kept.
        editor.clear();
        if (showMenuDot != -1) {
            editor.putInt(SHOW_CARE_MENU_DOT, showMenuDot);
        }
        editor.apply();
    }

    public Map<String, ?> getAll() {
        // Returns every stored entry, including custom and prefixed keys.
        return sharedPref.getAll();
    }

    /**
     * Each constant overrides toString with a display label and supplies its unit system string
     * and conversion factors.
     */
    public enum DistanceUnit {
        METER {
            public String toString() { return "In Kilometers"; }
            public String getUnitSystem() { return "metric"; }
            public float getDistanceFactor() { return 1; }
            public float getFactor() { return 1; }
        }, YARD {
            public String toString() { return "In Miles"; }
            public String getUnitSystem() { return "imperial"; }
            // Converts meters to yards: 100 m × 1.0936133 ≈ 109.36 yd. METER uses 1, so values
            // stay in meters.
            public float getDistanceFactor() { return 1.0936133f; } // meters to yards
            public float getFactor() { return 1.0936133f; }
        };

        /**
         * Get a list of names as strings.
         * @return Array of String's
         */
        public static String[] names() {
            // Labels come out in ordinal order, so index i of the result matches stored ordinal i.
            DistanceUnit[] values = DistanceUnit.values();
            String[] values_text = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                values_text[i] = values[i].toString();
            }
            return values_text;
        }

        public abstract String getUnitSystem();
        public abstract float getDistanceFactor();
        public abstract float getFactor();
    }

    public enum MapType {

        NORMAL{
            public String toString() {
                return "Standard";
            }
            // getValue returns the same number as each constant's ordinal.
            public int getValue() {
                return 0;
            }
            public String getMapboxStyle() {
                return "mapbox://styles/mapbox/streets-v11";
            }
        }

        , SATELLITE{
            public String toString() {
                return "Satellite";
            }
            public int getValue() {
                return 1;
            }
            public String getMapboxStyle() {
                return "mapbox://styles/mapbox/satellite-v9";
            }
        }, HYBRID{
            public String toString() {
                return "Hybrid";
            }
            public int getValue() {
                return 2;
            }
            public String getMapboxStyle() {
                return "mapbox://styles/mapbox/satellite-streets-v11";
            }
        };

        /**
         * Get a list of names as strings.
         * @return Array of String's
         */
        public static String[] names() {
            MapType[] values = MapType.values();
            String[] values_text = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                values_text[i] = values[i].toString();
            }
            return values_text;
        }

        public abstract int getValue();
        public abstract String getMapboxStyle();
    }

    /**
     * value() runs opposite to ordinal: PARK is ordinal 0 with value 3, and CROWDED is ordinal 2
     * with value 1.
     */
    public enum Environment {

        PARK {
            public String toString() { return "Park"; }
            public byte value() {
                return 3;
            }
        } ,CITY {
            public String toString() { return "City"; }
            public byte value() {
                return 2;
            }
        } , CROWDED {
            public String toString() { return "Crowded"; }
            public byte value() {
                return 1;
            }
        };

        /**
         * Get a list of names as strings.
         * @return Array of String's
         */
        public static String[] names() {
            Environment[] values = Environment.values();
            String[] values_text = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                values_text[i] = values[i].toString();
            }
            return values_text;
        }

        public abstract byte value();
    }

    public enum WeightUnit {
        KILOGRAMS {
            public String toString() { return "Kilograms"; }
            public String getAbbreviation() {
                return "kg";
            }
            public float getFactor() { return 1.0f; }
        }, POUNDS {
            public String toString() { return "Pounds"; }
            public String getAbbreviation() { return "lb"; }
            // Pounds per kilogram: 10 kg × 2.20462 ≈ 22.05 lb.
            public float getFactor() { return 2.20462f; }
        };

        /**
         * Get a list of names as strings.
         * @return Array of String's
         */
        public static String[] names() {
            WeightUnit[] values = WeightUnit.values();
            String[] values_text = new String[values.length];

            for (int i = 0; i < values.length; i++) {
                values_text[i] = values[i].toString();
            }
            return values_text;
        }

        public abstract String getAbbreviation();
        public abstract float getFactor();
    }

    /**
     * Ordinals 0 to 2 are what setLowPower(Integer) accepts and what getLowPowerMode stores.
     */
    public enum LowPowerMode {
        NOT_SET,
        ALWAYS_DISABLE,
        ALWAYS_ENABLE
    }

}
