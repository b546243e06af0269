/*
 * Holds one tracking device as a stored row of the "beacon" table and applies the readings and
 * settings reported for it. Setters compare against the current value, update fields and then
 * persist through BeaconDataManager. Profile and identity changes go through updateInfo, which
 * stamps mUpdatedAt and can flag server or image sync. Telemetry goes through updateData, which
 * stamps nothing. Location, battery, connectivity and mode setters also post EventBus
 * notifications, write history and walk records through managers resolved from Injector, and send
 * analytics via trackEvent. Connectivity and mode are integer codes whose meanings are fixed by
 * the checks in setConnectivity, the isXxx predicates and getDeviceStateProperties.
 */
package com.torsatia.android.findsterduo.data.local;

import android.content.Context;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.helper.FindsterLocationChanged;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.manager.WalkDataManager;
import com.torsatia.android.findsterduo.utils.ByteUtils;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.annotation.sql.Column;
import org.droidparts.annotation.sql.Table;
import org.droidparts.bus.EventBus;
import org.droidparts.model.Entity;

@Table(name = "beacon")
public class Beacon extends Entity implements BluetoohFindsterDevice{
    /**
     * Log tag, used when a location is injected in setLocation(LL, int).
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * kind() groups the types: every pet type returns 3, BOY returns 1 and GIRL returns 2.
     * avatar() and device() pick the drawables shown for that type.
     */
    public enum Type {
        DOG {
            @Override
            public int kind() {
                return 3;
            }

            @Override
            public int avatar() {
                return R.drawable.avatar_dog;
            }

            @Override
            public int device() {
                return R.drawable.device_pet;
            }

        }, CAT {
            @Override
            public int kind() {
                return 3;
            }

            @Override
            public int avatar() {
                return R.drawable.avatar_cat;
            }

            @Override
            public int device() {
                return R.drawable.device_pet;
            }

        }, OTHER {
            @Override
            public int kind() {
                return 3;
            }

            @Override
            public int avatar() {
                return R.drawable.avatar_other;
            }

            @Override
            public int device() {
                return R.drawable.device_pet;
            }

        }, BOY {
            @Override
            public int kind() {
                return 1;
            }

            @Override
            public int avatar() {
                return R.drawable.avatar_boy;
            }

            @Override
            public int device() {
                return R.drawable.device_blue;
            }

        }, GIRL {
            @Override
            public int kind() {
                return 2;
            }

            @Override
            public int avatar() {
                return R.drawable.avatar_girl;
            }

            @Override
            public int device() {
                return R.drawable.device_rose;
            }

        };
        public abstract int kind();
        public abstract int avatar();
        public abstract int device();
    }

    public enum Gender {
        MALE, FEMALE
    }

    /**
     * The "local_id" column holds the network id that toString reports as "Maze"; it is a
     * different value from mRemoteID.
     */
    @Column(name = "local_id")
    public long mNetworkId = -1;
    @Column(name = "remote_id")
    public long mRemoteID = -1;
    @Column(name = "name")
    public String mName = "";
    @Column(name = "color")
    public String mColor= "";
    @Column(name = "address")
    public String mAddress = "";
    @Column(name = "image_path")
    public String mImageFilePath = "";

    /**
     * Refreshed only by updateInfo and setDeleted. Telemetry writes through updateData leave it
     * unchanged.
     */
    @Column(name = "updated_at")
    public Date mUpdatedAt = new Date();

    @Column(name = "deleted")
    public boolean deleted = false;

    /**
     * Every new instance starts with a fresh random UUID string.
     */
    @Column(name = "uid")
    public String uid = UUID.randomUUID().toString();

    @Column(name = "owner")
    public long mRemoteUserID = -1;

    @Column(name = "guardian")
    public long mRemoteHubID = -1;

    @Column(name = "version")
    public String mFwVersion = "";

    /**
     * Null means no build number is known, and getFwFullVersion then omits the "-n" suffix.
     */
    @Column(name = "b_number", nullable = true)
    public Integer mFwBuildNumber = null;

    @Column(name = "share_info")
    public String mShareInfo = "";

    @Column(name = "model")
    public int mModel = 0;

    @Column(name = "secret")
    public String mSecret = "";

    @Column(name = "serial")
    public String mSerial = "";

    private Boolean locationInjected = false;

    private Boolean buttonPressed = false;

    // location
    @Column(name = "location_lat")
    public double mLatitude = 0.0;
    @Column(name = "location_lon")
    public double mLongitude = 0.0;
    /**
     * Stays -1 until the six-argument setLocation supplies an accuracy.
     */
    @Column(name = "location_acc")
    public int mHacc = -1;
    @Column(name = "location_time")
    public Date mLocationUpdatedAt = new Date();

    // movement
    @Column(name = "activity")
    public int mActivity = 0;
    @Column(name = "paws")
    public int mPaws = 0;

    // battery
    @Column(name = "battery")
    public int mBattery = -1;

    // GPS fix flag: 2 -> No Fix, 1 -> Ok, 0 => Searching fix
    @Column(name = "location_fix")
    public int mGPSFix = 2; // gps_fix_no_fix

    // connectivity
    @Column(name = "connectivity")
    public int mConnectivity = 0; // disconnected

    /**
     * Counts consecutive timeout reports (code 5). Any other code resets it to 0.
     */
    @Column(name = "timeout")
    public int mTimeout = 0;

    // battery profile
    @Column(name = "battery_profile", nullable = true)
    public Integer mBatteryProfile;

    // animal / child
    @Column(name = "type", nullable = true)
    public Type mType;

    @Column(name = "gender", nullable = true)
    public Gender mGender;

    @Column(name = "breed", eager = true, nullable = true)
    public Breed mBreed;

    @Column(name = "size", nullable = true)
    public Size mSize;

    @Column(name = "weight", nullable = true)
    public float mWeight;

    @Column(name = "birthday", nullable = true)
    public Date mBirthday;

    // local device state
    @Column(name = "state")
    public int mState = 1; // activity mode

    // maze connectivity properties
    @Column(name = "rssi")
    public int mRSSI = -1;
    @Column(name = "sf")
    public int mSF = -1;
    @Column(name = "pwr")
    public int mPWR = -1;

    @Override
    public long getRemoteId() {
        return mRemoteID;
    }

    /**
     * Falls back to "Findster" when no name is set, so the result is never empty. getRealName
     * returns the raw, possibly empty, value.
     */
    public String getName() {
        if (TextUtils.isEmpty(mName)) {
            return "Findster";
        }
        return this.mName;
    }

    public String getRealName(){
        return this.mName;
    }

    /**
     * Because getName is never empty, a suffix is always added. "Rex" becomes "Rex's", and "Boris"
     * ends in 's' so it becomes "Boris'".
     */
    public String getNameWithSufix() {

        String result = getName();

        if (result.length() > 0) {
            boolean last_s = result.charAt(result.length() - 1) == 's';
            if(last_s){
                result += "'";
            } else {
                result += "'s";
            }
        }
        return result;
    }

    /**
     * Empty or unchanged names are ignored. An actual change is persisted with server sync.
     */
    public void setName(String name) {
        if (TextUtils.isEmpty(name)) return;
        if(!name.equals(this.mName)) {
            this.mName = name;
            updateInfo(true, false);
        }
    }

    /**
     * Assigns a default lazily through setColor, so the first read of an empty color also writes
     * the record. Model 0 gets "#9C27B0" and every other model gets "#9926FF".
     */
    public String getColor(){
        if (TextUtils.isEmpty(mColor)) {
            if (mModel == 0) {
                setColor("#9C27B0");
            } else {
                setColor("#9926FF");
            }

        }
        return this.mColor;
    }

    public int getColorInt() {
        return ColorUtils.colorToInt(getColor());
    }

    public void setColor(String c){
        if (TextUtils.isEmpty(c)) return;

        if(!c.equals(this.mColor)) {
            this.mColor = c;
            updateInfo(true, false);
        }
    }

    /**
     * Unlike the other setters, this one accepts empty values and persists even when the address
     * is unchanged.
     */
    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
        updateInfo(true, false);
    }

    @Override
    public String getAddress() {
        return this.mAddress;
    }

    /**
     * For model 4 only, the last address byte is incremented. A last byte of 0x10 becomes 0x11,
     * and 0xFF wraps to 0x00 with no carry into the previous byte.
     */
    @Override
    public String getBootAddress() {
        String result = mAddress;
        if(mModel == 4){

            // model 4 devices boot with the ble mac + 1
            byte[] byteAddress = ByteUtils.hexAddressFromString(mAddress);
            byteAddress[byteAddress.length-1] += 1;
            result = ByteUtils.getMacFromByteArray(byteAddress);

        }

        return result;
    }

    public String getUid() {
        return this.uid;
    }

    public String getImagePath() {
        return this.mImageFilePath;
    }

    /**
     * Persisted with image sync but no server sync, and without any check for an unchanged path.
     */
    public void setImagePath(String path) {
        if (TextUtils.isEmpty(path)) return;
        this.mImageFilePath = path;
        updateInfo(false, true);
    }

    public LL getLocation() {
        return new LL(mLatitude, mLongitude);
    }

    public Date getLocationTime() {
        return this.mLocationUpdatedAt;
    }

    public int getGpsFix() {
        return this.mGPSFix;
    }

    /**
     * While the stored location is invalid, the new one is adopted as is, even if it is itself
     * invalid, and no location_changed event is posted. After that, only a valid new location
     * replaces it, and the event carries both the old and the new point. This variant never
     * touches mGPSFix or the history.
     */
    public void setLocation(LL location, Date updated) {

        LL current_loc = new LL(mLatitude, mLongitude);
        LL new_loc = new LL(location);

        if(!MapUtils.isLLValid(current_loc)) {
            mLatitude = new_loc.getLatitude();
            mLongitude = new_loc.getLongitude();
            mLocationUpdatedAt = updated;
            locationInjected = false;
            updateData();
            return;
        }

        if (MapUtils.isLLValid(new_loc)) {
            mLatitude = new_loc.getLatitude();
            mLongitude = new_loc.getLongitude();
            mLocationUpdatedAt = updated;

            locationInjected = false;
            EventBus.postEvent("trigger.event.findster.location_changed", new FindsterLocationChanged(this, current_loc, new_loc));
            updateData();
        }

    }

    /**
     * If the last radio report had SF 0 and PWR 0–2, and the phone location is valid, recent and
     * accurate, the device fix is replaced by a random point around the phone location (argument
     * 2) and the fix is forced to 1.
     */
    public void setLocation(LL location, int gpsFix) {

        LL phone_location = PhoneController.instance().getLocation();
        int phone_accuracy = PhoneController.instance().getLocationAccuracy();

        boolean phone_location_recent = PhoneController.instance().isRecent();
        boolean phone_location_accurate = PhoneController.instance().isLocationAccurate();

        boolean inject_location = (
            mSF == 0 &&
            mPWR > -1 &&
            mPWR < 3 &&
            MapUtils.isLLValid(phone_location) &&
            phone_location_recent &&
            phone_location_accurate
        );

        LL new_loc;

        if (inject_location) {
            new_loc = MapUtils.getRandomLocation(phone_location, 2);
            Log.e(TAG, "inject location: " + new_loc.toString());
            gpsFix = 1;
        } else {
            new_loc = location;
        }

        new_loc = new LL(new_loc);

        LL current_loc = getLocation();

        // Jump filter. When both points are valid and either coordinate moves by more than 0.5
        // within 30 minutes of the last update, the report is dropped entirely: no history, no
        // state change. For example, a stored lat of 40.0, a new lat of 40.7 and a last update 10
        // minutes ago cause a return here.
        if(MapUtils.isLLValid(new_loc) && MapUtils.isLLValid(current_loc) && this.mLocationUpdatedAt != null && (Math.abs(current_loc.getLatitude() - new_loc.getLatitude()) > 0.5 || Math.abs(current_loc.getLongitude() - new_loc.getLongitude()) > 0.5)) {

            if ((new Date().getTime() - this.mLocationUpdatedAt.getTime()) < 30 * 60 * 1000) {  // this < 30 minutes
                return;
            }

        }

        // Every report that passes the filter is written to history, even without a fix. The entry
        // records the used location, the original device location and the phone location, so
        // injected points can be told apart.
        Context context = Injector.getApplicationContext();
        Injector.getDependency(context, HistoryManager.class).createEntry(this, new Date());

        Injector.getDependency(context, HistoryEntryManager.class).addEntry(
                this,
                new_loc,     // new location
                mActivity,     // activity
                location,   // original location
                -1,
                mSF,
                mPWR,
                mRSSI,
                inject_location,
                phone_location,         // phone location
                phone_accuracy,         // phone location accuracy
                mBattery,               // findster battery at that time
                mPaws,
                false,
                null
                );

        // Only a fix of 1 moves the stored position. Its timestamp becomes the current time, not a
        // time from the device.
        if (1 == gpsFix) {

            // "daily_location" fires on the first fix that falls on a day different from the last
            // stored update.
            if (DateUtils.daysBetween(new Date(), this.mLocationUpdatedAt) != 0 || this.mLocationUpdatedAt == null) {
                trackEvent("daily_location");
            }

            mLatitude = new_loc.getLatitude();
            mLongitude = new_loc.getLongitude();
            mLocationUpdatedAt = new Date();
            EventBus.postEvent("trigger.event.findster.location_changed", new FindsterLocationChanged(this, current_loc, new_loc));
        }

        // Recorded for every accepted report, whether or not the position moved.
        locationInjected = inject_location;


        mGPSFix = gpsFix;
        updateData();
    }

    /**
     * Unlike setLocation(LL, int), this variant has no jump filter, no injection and no history
     * entry. A fix of 1 takes the caller's timestamp, and "daily_location" can be tracked twice
     * when the old location was invalid and the day has changed.
     */
    public void setLocation(LL loc, Date locationUpdated, int hacc, int activity, int paws, int fix) {

        // current location
        LL current_loc = getLocation();

        if(1 == fix) {
            if (!MapUtils.isLLValid(current_loc) && MapUtils.isLLValid(loc)) {
                trackEvent("daily_location");
            }
            if (DateUtils.daysBetween(new Date(), this.mLocationUpdatedAt) != 0) {
                trackEvent("daily_location");
            }
            mLatitude = loc.getLatitude();
            mLongitude = loc.getLongitude();
            mLocationUpdatedAt = locationUpdated;

            EventBus.postEvent("trigger.event.findster.location_changed", new FindsterLocationChanged(this, current_loc, loc));
        }

        mActivity = activity;
        mPaws = paws;
        mHacc = hacc;
        mGPSFix = fix;
        updateData();
    }

    public void setActivity(int activity, int paws) {
        mActivity = activity;
        mPaws = paws;
        updateData();
    }

    public int getBattery() {
        return this.mBattery;
    }

    /**
     * Unchanged values and 0 are ignored. Dropping from above 35 to 30 or below in tracking mode
     * posts a sticky low-power event: 40→30 posts it, 33→30 does not. The low-battery notification
     * fires at exactly 5, 10 and 15.
     */
    public void setBattery(int value) {

        if (this.mBattery == value || 0 == value) return;

        if (this.mBattery > 35 && value <= 30 && isTrackingMode()) {
            EventBus.postEventSticky("trigger.event.app.low_power.running", this);
        }

        mBattery = value;
        if ((mBattery > 0 && mBattery < 20) && mBattery % 5 == 0) {
            EventBus.postEvent("trigger.event.notification.low_battery", this);
        }

        updateData();
    }

    public boolean hasBattery() {
        return this.mBattery != 999;
    }

    public int getConnectivity() {
        return this.mConnectivity;
    }

    /**
     * Sets code 8 directly instead of going through setConnectivity, so no connected event or
     * analytics are produced.
     */
    public void setRssi(int rssi) {
        mConnectivity = 8;
        setConnectivityData(rssi, -1, -1);
    }

    public void setConnectivityData(int rssi, int sf, int pwr) {
        this.mRSSI = rssi;
        this.mSF = sf;
        this.mPWR = pwr;
        updateData();
    }

    /**
     * Resets the radio and movement fields in memory only. Nothing is persisted or posted, and
     * battery and mode are kept.
     */
    public void setDisconnected() {
        mConnectivity = 0;
        mTimeout = 0;
        mGPSFix = 2;
        mRSSI = -1;
        mSF = -1;
        mPWR = -1;
        mPaws = 0;
        mActivity = 0;
    }

    /**
     * For example, with mTimeout at 3 a code 5 raises it to 4 and only persists. With mTimeout at
     * 4 the next code 5 raises it to 5, becomes code 0 and is tracked as "out_of_range".
     */
    public void setConnectivity(int connectivity) {

        // if timeout, count first
        if (5 == connectivity) {
            mTimeout++;
            if (mTimeout < 5) {
                updateData();
                return;
            } else {
                // then set disconnected
                connectivity = 0;
            }
        } else {
            mTimeout = 0;
        }

        // state not changed
        if (this.mConnectivity == connectivity || (9 == this.mConnectivity && 0 == connectivity)) {
            updateData();
            return;
        }

        String eventToBePosted = null;

        // disconnected, unless it was still connecting
        if ((0 == connectivity || 9 == connectivity) && 10 != this.mConnectivity) {

            if (mTimeout >= 5) {
                trackEvent("out_of_range");
            } else {
                // Turn-off path: a running tracking walk gets a sticky notification, a charging
                // reading above 100 is capped, and the mode is forced to 1 directly, bypassing
                // setState and its events. The walk is then ended as a user request, or as
                // "no_battery" when hasBattery is false.
                if (9 == connectivity) {
                    if (mState == 0) {
                        EventBus.postEventSticky("trigger.event.notification.findster.walk_stopped_turned_off", this);
                    }
                    trackEvent("turned_off");

                    // battery can read above 100 while charging
                    if (isChargingMode() && mBattery > 100) {
                        mBattery = 100;
                    }

                    mState = 1;
                    Context context = Injector.getApplicationContext();
                    Injector.getDependency(context, WalkDataManager.class).endWalk(
                            this,
                            hasBattery() ? "turned_off_user_rqst" : "no_battery",
                            null
                    );
                } else {
                    trackEvent("disconnected");
                }
            }

            mGPSFix = 2;
            mRSSI = -1;
            mSF = -1;
            mPWR = -1;
            mPaws = 0;
            mActivity = 0;

            eventToBePosted = "trigger.event.notification.device_disconnected";
        }

        // connected
        else if ((1 <= connectivity && 8 >= connectivity) && (0 == this.mConnectivity || 9 == this.mConnectivity || 10 == this.mConnectivity)) {
            eventToBePosted = "trigger.event.notification.device_connected";
            trackEvent("connected");
        }

        // disconnecting
        else if (6 == connectivity) {
            ;
        }

        else if (isConnected() && 10 == connectivity) {
            connectivity = this.mConnectivity;
        }

        this.mConnectivity = connectivity;

        // The event is posted after mConnectivity is updated, so listeners read the new state.
        if (null != eventToBePosted) {
            EventBus.postEvent(eventToBePosted, this);
        }

        updateData();
    }

    public boolean isConnecting() {
        return 10 == mConnectivity;
    }

    public boolean isConnected() {
        return 1 == mConnectivity || 2 == mConnectivity || 3 == mConnectivity || 8 == mConnectivity;
    }

    public boolean isBleConnected() {
        return 8 == mConnectivity;
    }

    public boolean isTurnedOff() {
        return 9 == mConnectivity;
    }

    public boolean isDisconnecting() {
        return 6 == mConnectivity;
    }

    /**
     * Only press type 1 sets the flag. No method here clears it.
     */
    public void keyPressed(int pressType) {
        if(1 == pressType){
            buttonPressed = true;
        }
    }

    public String getShareInfo() {
        return mShareInfo;
    }

    /**
     * Stored in memory only; nothing is persisted here.
     */
    @Override
    public void setBatteryProfile(Integer profile) {
        mBatteryProfile = profile;
    }

    public void setBreed(Breed breed) {
        this.mBreed = breed;
        updateInfo(false, false);
    }

    public Breed getBreed() {
        return this.mBreed;
    }

    @Override
    public String getSerialNumber() {
        return mSerial;
    }

    @Override
    public int getModel() {
        return mModel;
    }

    @Override
    public void setSerialNumber(String mSerial) {
        if (!TextUtils.isEmpty(mSerial) && !mSerial.equals(this.mSerial)) {
            this.mSerial = mSerial;
            updateInfo(true, false);
        }
    }

    @Override
    public void setFwVersion(String version) {
        if (!TextUtils.isEmpty(version) && !version.equals(this.mFwVersion)) {
            mFwVersion = version;
            updateInfo(true, false);
        }
    }

    /**
     * A null number always persists, even if the stored value is already null. An equal non-null
     * number is skipped.
     */
    @Override
    public void setFwBuildNumber(Integer number) {
        if(null != number && number.equals(this.mFwBuildNumber))
            return;
        mFwBuildNumber = number;
        updateInfo(true, false);
    }

    /**
     * Persisted locally without server or image sync, as are secret, type and breed.
     */
    public void setModel(int newModel) {
        if(this.mModel == newModel)
            return;
        this.mModel = newModel;
        updateInfo(false, false);
    }

    /**
     * Model 4 is the only model with offline mode and the only one that cannot be turned off.
     */
    public boolean offlineModeAvailable() {
        return getModel() == 4;
    }

    public boolean canTurnOff() {
        return getModel() != 4;
    }

    @Override
    public String getSecret() {
        return mSecret;
    }

    @Override
    public String getFwVersion() {
        return this.mFwVersion;
    }

    @Override
    public Integer getFwBuildNumber() { return this.mFwBuildNumber; }

    /**
     * Version "1.2.3" with build 45 gives "1.2.3-45". A null build gives just "1.2.3".
     */
    @Override
    public String getFwFullVersion() {
        String str = getFwVersion();
        Integer bn = getFwBuildNumber();
        return null != bn ? str + "-" + bn : str;
    }

    public void setSecret(String newSecret) {
        if(mSecret.equals(newSecret))
            return;
        this.mSecret = newSecret;
        updateInfo(false, false);
    }

    @Override
    public long getNetworkId() {
        return mNetworkId;
    }

    /**
     * The int id is widened to long before both the comparison and the store.
     */
    @Override
    public void setNetworkId(int newId) {
        if(this.mNetworkId == newId)
            return;
        this.mNetworkId = newId;
        updateInfo(true, false);
    }

    public void setType(Type newType) {
        this.mType = newType;
        updateInfo(false, false);
    }

    /**
     * A missing type reads as DOG. getRealType exposes the null.
     */
    public Type getType() {
        return null == this.mType ? Type.DOG : this.mType;
    }

    public Type getRealType() {
        return this.mType;
    }

    @Override
    public Integer getBatteryProfile() {
        return this.mBatteryProfile;
    }

    public Gender getGender() {
        return this.mGender;
    }

    /**
     * These setters only change the field. Nothing is written until another persisting call on
     * this beacon runs.
     */
    public void setGender(Gender newGender) {
        this.mGender = newGender;
    }

    public Size getSize() {
        return this.mSize;
    }

    public void setSize(Size newSize) {
        this.mSize = newSize;
    }

    public float getWeight() {
        return this.mWeight;
    }

    public Date getBirthday() {
        return this.mBirthday;
    }

    public void setBirthday(Date newBirthday) {
        this.mBirthday = newBirthday;
    }

    public int getState(){
        return this.mState;
    }

    /**
     * Model 0 devices always count as tracking, whatever mState is.
     */
    public boolean isTrackingMode(){
        return 0 == this.mState || 0 == this.getModel();
    }

    public boolean isActivityMode(){
        return 1 == this.mState;
    }

    public boolean isChargingMode(){
        return 3 == this.mState;
    }

    /**
     * Entering tracking (0) sets GPS to searching and creates or updates a walk session. Entering
     * activity (1) or charging (3) sets no fix and ends the walk with reason "activity" or
     * "charging". Any other code is only stored. The status event, the persist and the analytics
     * then follow for every change.
     */
    public void setState(int newState){
        if(this.mState == newState)
            return;

        // a running walk is stopped when the device starts charging
        if (3 == newState && 0 == this.mState) {
            EventBus.postEventSticky("trigger.event.notification.findster.walk_stopped_charging", this);
        }

        this.mState = newState;

        if (0 == this.mState) {
            mGPSFix = 0;
            Context context = Injector.getApplicationContext();
            Injector.getDependency(context, WalkDataManager.class).createOrUpdateSession(this);
        } else if (1 == this.mState || 3 == this.mState) {
            mGPSFix = 2;
            Context context = Injector.getApplicationContext();
            String reason = 3 == this.mState ? "charging" : "activity";
            Injector.getDependency(context, WalkDataManager.class).endWalk(this, reason, null);
        }
        EventBus.postEvent("trigger.event.notification.findster.status_changed");
        updateData();

        trackEvent("mode_changed");
    }

    /**
     * goal() is larger for smaller sizes (25000 for SMALL, 17500 for LARGE), while pawsFactor()
     * goes 4, 3, 2.
     */
    public enum Size {

        SMALL {
            @Override
            public int goal() {
                return 25000;
            }

            @Override
            public int pawsFactor() {
                return 4;
            }
        }, MEDIUM {
            @Override
            public int goal() {
                return 22500;
            }

            @Override
            public int pawsFactor() {
                return 3;
            }
        }, LARGE {
            @Override
            public int goal() {
                return 17500;
            }

            @Override
            public int pawsFactor() {
                return 2;
            }
        };

        public abstract int goal();
        public abstract int pawsFactor();
    }

    public long getUserID() {
        return this.mRemoteUserID;
    }

    public boolean isShared() {
        return !TextUtils.isEmpty(mShareInfo);
    }

    public int getSpreadF() {
        return this.mSF;
    }

    public int getPower() {
        return this.mPWR;
    }

    public int getTimeout() {
        return mTimeout;
    }

    public int getPaws() {
        return this.mPaws;
    }

    public int getActivity() {
        return this.mActivity;
    }

    public int getRSSI() {
        return mRSSI;
    }

    public boolean isLocationAssisted() {
        return locationInjected;
    }

    public boolean isButtonPressed() {
        return buttonPressed;
    }

    public int getHacc() {
        return mHacc;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
        mUpdatedAt = new Date();
    }

    /**
     * Every event goes under category "findster" with this device attached as the "device"
     * property.
     */
    private void trackEvent(String event) {

        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("findster")
                .setAction(event)
                .setProperty("device", this);
        AnalyticsTrackers.getInstance().trackEvent(builder.get());

    }

    /**
     * Fills and returns the caller's map when one is given, so several property builders can be
     * chained into one map. A null map starts a new one.
     */
    @Override
    public Map<String, Object> getDeviceProperties(Map<String, Object> props) {
        if (null == props) {
            props = new HashMap<>();
        }

        props.put("device_firmware_version", getFwFullVersion());
        props.put("device_serial", getSerialNumber());
        props.put("device_mac", getAddress());
        props.put("device_name", getName());
        return props;
    }

    /**
     * The mode label follows the mState codes. Any unlisted code, such as 2, reports "unknown".
     */
    @Override
    public Map<String, Object> getDeviceStateProperties(Map<String, Object> props) {
        if (null == props) {
            props = new HashMap<>();
        }

        props.put("ble_rssi", mRSSI);
        props.put("battery_level", mBattery);

        switch (mState) {
            case 0:
                props.put("device_mode", "tracking");
                break;
            case 1:
                props.put("device_mode", "activity");
                break;
            case 3:
                props.put("device_mode", "charger");
                break;
            default:
                props.put("device_mode", "unknown");
        }

        // A connected device reports BLE for code 8 and "maze" for codes 1–3. Every other code
        // reports disconnected.
        props.put("connection", isConnected() ? (isBleConnected() ? "connected_ble" : "connected_maze") : "disconnected");

        return props;
    }

    @Override
    public Map<String, Object> getDeviceConnectionProperties(Map<String, Object> props) {
        if (null == props) {
            props = new HashMap<>();
        }

        props.put("maze_spreading_factor", mSF);
        props.put("maze_power_level", mPWR);
        props.put("maze_rssi", mRSSI);
        props.put("maze_timeout_count", mTimeout);
        return props;
    }

    /**
     * Synchronized on this beacon, so the timestamp stamp and the delegated save do not interleave
     * with the other synchronized writer, updateData.
     */
    private synchronized void updateInfo(boolean updateServer, boolean updateImage) {
        this.mUpdatedAt = new Date();
        Context context = Injector.getApplicationContext();
        Injector.getDependency(context, BeaconDataManager.class).updateInfo(this, updateServer, updateImage);
    }

    /**
     * Saves telemetry without touching mUpdatedAt and without server or image flags.
     */
    private synchronized void updateData() {
        Context context = Injector.getApplicationContext();
        Injector.getDependency(context, BeaconDataManager.class).updateData(this);
    }

    /**
     * Maps an accuracy level to a distance. For example, level 4 gives 50 and level 10 gives 5000.
     * Levels outside 0–10 give 0.
     */
    public static int getAccuracyDistanceFromLevel(int level) {

        switch (level) {
            case 0:     return 3;
            case 1:     return 5;
            case 2:     return 10;
            case 3:     return 25;
            case 4:     return 50;
            case 5:     return 100;
            case 6:     return 200;
            case 7:     return 500;
            case 8:     return 1000;
            case 9:     return 2500;
            case 10:    return 5000;
        }

        return 0;
    }

    /**
     * Equality uses only the inherited id, so two instances loaded from the same row are equal
     * even if their fields differ.
     */
    @Override
    public boolean equals(Object object) {
        if (object == null) return false;
        if (this == object) return true;
        if (!(object instanceof Beacon)) return false;

        final Beacon other = (Beacon) object;
        if (this.id == other.id) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    public String toString() {
        // The string leaves out the secret.
        return "Findster - Id: " + this.id +
                ", Addr: " + this.mAddress +
                ", Version: " + this.getFwFullVersion() +
                ", Rid: " + this.mRemoteID +
                ", Maze: " + this.mNetworkId +
                ", Serial: " + this.mSerial +
                ", Deleted: " + this.deleted +
                ", Uid: " + this.uid;
    }

    /**
     * Extends toString with the name and the shared flag. The secret is still left out.
     */
    @Override
    public String getFullDescription() {
        return toString() + ", Name: " + this.mName + ", Shared: " + isShared();
    }

    /**
     * Always reports device type 3, the same value Type.kind() returns for pets.
     */
    @Override
    public byte getDeviceType() {
        return 3;
    }

}
