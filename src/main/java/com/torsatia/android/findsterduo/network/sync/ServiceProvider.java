/*
 * Turns rows pushed by the sync layer into local Hub, Beacon and Fence records, and deletes or
 * rewrites them, through the droidparts-injected data managers. Insert accepts only the collection
 * URIs ("hub", "beacon", "fence"). Update and delete accept only the item URIs, whose last segment
 * is the local id. After each successful change, observers of the affected URI are notified. Query
 * returns nothing and getType rejects every URI, so resolver clients can write through this
 * provider but cannot read from it. Firmware strings of the form "version-build" are split by two
 * private helpers that insert and update share.
 */
package com.torsatia.android.findsterduo.network.sync;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Breed;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.remote.RemoteFence;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.util.Date;
import java.util.Locale;

import org.droidparts.Injector;

public class ServiceProvider extends ContentProvider {

    private static final UriMatcher sUriMatcher;
    /**
     * The DIR codes are handled only by insert and the ID codes only by update and delete. Sending
     * the other kind of URI falls to the default branch, which throws
     * UnsupportedOperationException.
     */
    private static final int HUB_ENTRIES_DIR = 1;
    private static final int HUB_ENTRIES_ID = 2;
    private static final int BEACON_ENTRIES_DIR = 5;
    private static final int BEACON_ENTRIES_ID = 6;
    private static final int FENCE_ENTRIES_DIR = 10;
    private static final int FENCE_ENTRIES_ID = 11;
    
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "hub", HUB_ENTRIES_DIR);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "hub/*",
                HUB_ENTRIES_ID);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "beacon",
                BEACON_ENTRIES_DIR);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "beacon/*",
                BEACON_ENTRIES_ID);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "fence",
                FENCE_ENTRIES_DIR);
        sUriMatcher.addURI("com.torsatia.android.findsterduo.provider", "fence/*",
                FENCE_ENTRIES_ID);
    }
    
    /**
     * Sets nothing up; every operation looks up its data manager through Injector at call time
     * instead of holding it in a field.
     */
    @Override
    public boolean onCreate() {
        return false;
    }

    /**
     * The switch has only a default branch, so every URI, whether it matches or not, ends in
     * UnsupportedOperationException.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Always returns null: no data is exposed for reading through the resolver.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    /**
     * Builds a new model object from the sync columns, hands it to the matching manager to
     * persist, and returns the collection URI with the new local id appended. For example, a hub
     * stored with id 7 gives HUB_CONTENT_URI plus "/7".
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = sUriMatcher.match(uri);
        Uri result = null;
        switch (match) {
            case HUB_ENTRIES_DIR:
                // Insert resolves managers with Injector's application context, while delete and
                // update pass getContext().
                HubDataManager hubManager = Injector.getDependency(Injector.getApplicationContext(),
                        HubDataManager.class);
                Hub hub = new Hub();
                hub.mRemoteID = values.getAsLong("remote_id");
                // Address is required, because toUpperCase is called on it directly. Locale.US
                // keeps case mapping independent of the device language, so stored addresses
                // compare consistently.
                hub.mAddress = values.getAsString("address").toUpperCase(Locale.US);
                hub.mKey = values.getAsString("key");
                // The "version" column is read twice: "1.2.3-45" gives firmware version "1.2.3"
                // and build number 45.
                hub.mFwVersion = this.getVersionFromString(values.getAsString("version"));
                hub.mFwBuildNumber = this.getBuildNumberFromString(values
                        .getAsString("version"));
                hub.uid = values.getAsString("uid");
                // updated_at is required and is taken as epoch milliseconds, the unit that
                // Date(long) expects.
                hub.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                Integer model = values.getAsInteger("model");
                // A missing model becomes 0. Network and serial below are assigned only when
                // present, so otherwise the field keeps whatever the new Hub already holds.
                hub.mModel = model == null ? 0 : model.intValue();
                Long network = values.getAsLong("network");
                if (network != null) {
                    hub.mNetworkId = network;
                }
                String serial = values.getAsString("serial");
                if (serial != null) {
                    hub.mSerial = serial;
                }
                // The URI is built from hub.id after createHub returns, so the manager's create
                // call is what gives the id its value.
                hubManager.createHub(hub);
                result = SyncUtils.HUB_CONTENT_URI.buildUpon().appendPath(String
                        .valueOf(hub.id)).build();
                break;
            case BEACON_ENTRIES_DIR:
                BeaconDataManager beaconManager = Injector.getDependency(
                        Injector.getApplicationContext(), BeaconDataManager.class);
                Beacon beacon = new Beacon();
                beacon.mRemoteID = values.getAsLong("remote_id");
                Long guardian = values.getAsLong("guardian");
                // A beacon with no guardian column gets remote hub id -1. Update, by contrast,
                // keeps the stored value.
                beacon.mRemoteHubID = guardian != null ? guardian : -1;
                beacon.mRemoteUserID = values.getAsLong("owner");
                beacon.uid = values.getAsString("uid");
                beacon.mName = values.getAsString("name");
                beacon.mAddress = values.getAsString("address").toUpperCase(Locale.US);
                beacon.mColor = values.getAsString("color");
                beacon.mFwVersion = this.getVersionFromString(values
                        .getAsString("version"));
                beacon.mFwBuildNumber = this.getBuildNumberFromString(values
                        .getAsString("version"));
                beacon.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                beacon.mShareInfo = values.getAsString("share_info");
                Integer beaconModel = values.getAsInteger("model");
                beacon.mModel = beaconModel == null ? 0 : beaconModel.intValue();
                String beaconSerial = values.getAsString("serial");
                if (beaconSerial != null) {
                    beacon.mSerial = beaconSerial;
                }
                String beaconSecret = values.getAsString("secret");
                if (beaconSecret != null) {
                    beacon.mSecret = beaconSecret;
                }
                Long beaconLocalId = values.getAsLong("local_id");
                if (beaconLocalId != null) {
                    beacon.mNetworkId = beaconLocalId;
                }
                Long beaconBdate = values.getAsLong("birthday");
                if (beaconBdate != null) {
                    beacon.mBirthday = new Date(beaconBdate);
                }
                Float beaconWeight = values.getAsFloat("weight");
                // Only a positive weight is taken; zero, a negative value or a missing column
                // leaves mWeight untouched.
                if (beaconWeight != null && beaconWeight > 0) {
                    beacon.mWeight = beaconWeight;
                }
                Integer beaconGender = values.getAsInteger("gender");
                Beacon.Gender[] genders = Beacon.Gender.values();
                // The integer is used as an index into the enum's values(), so it must be an
                // ordinal. For example, 1 picks the second constant, while a negative value or one
                // past the last constant is ignored and the field keeps its default.
                if (beaconGender != null && beaconGender >= 0 && beaconGender < genders.length) {
                    beacon.mGender = genders[beaconGender];
                }
                Integer beaconSize = values.getAsInteger("size");
                Beacon.Size[] sizes = Beacon.Size.values();
                if (beaconSize != null && beaconSize >= 0 && beaconSize < sizes.length) {
                    beacon.mSize = sizes[beaconSize];
                }
                Integer beaconType = values.getAsInteger("type");
                Beacon.Type[] types = Beacon.Type.values();
                if (beaconType != null && beaconType >= 0 && beaconType < types.length) {
                    beacon.mType = types[beaconType];
                }                
                // The breed is parsed from the same ContentValues, and it is attached only when
                // setContentValues reports true.
                RemoteFindsterBreed breed = new RemoteFindsterBreed();
                if (breed.setContentValues(values)) {
                    beacon.mBreed = new Breed(breed);
                }
                
                beaconManager.createBeacon(beacon);
                // The beacon's local id is known only after createBeacon, so the URI must be built
                // after that call.
                result = SyncUtils.BEACON_CONTENT_URI.buildUpon().appendPath(
                        String.valueOf(beacon.id)).build();

                // has_image must be present, since its Boolean is unboxed. The photo request runs
                // after the beacon is stored, so the beacon passed to it already carries its id.
                if (values.getAsBoolean("has_image")) {
                    RestClient.instance().getBeaconPhoto(beacon);
                }
                break;
            case FENCE_ENTRIES_DIR:
                FenceDataManager fenceManager = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class);
                Fence fence = new Fence();
                fence.mRemoteID = values.getAsLong("remote_id");
                fence.uid = values.getAsString("uid");
                fence.mName = values.getAsString("name");
                fence.mEnable = values.getAsBoolean("enable");
                // The integer type chooses how "coordinates" is read: a circular fence keeps a
                // single value, and every other type gets a list of points.
                fence.mType = RemoteFence.getType(values.getAsInteger("type"));
                if (fence.getType() == Fence.Type.CIRCULAR) {
                    fence.mValue = RemoteFence.getValueFromJson(values.getAsString("coordinates"), fence.mType);
                } else {
                    fence.addAll(RemoteFence.getLatLngFromJson(values.getAsString("coordinates"), fence.mType));
                }
                // Color is set only on insert, red for danger zones and blue otherwise. Update
                // never changes it.
                fence.setColor(fence.getType() == Fence.Type.DANGER_ZONE ? ResourceUtils.getColor(R.color.red) : ResourceUtils.getColor(R.color.blue));
                fence.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                fenceManager.create(fence);
                result = SyncUtils.FENCE_CONTENT_URI.buildUpon().appendPath(String.valueOf(fence.id)).build();
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Passing false for syncToNetwork tells the resolver this change need not be uploaded, so
        // writes made by the sync itself do not request another sync.
        getContext().getContentResolver().notifyChange(result, null, false);
        return result;
    }

    /**
     * Removes one record, identified by the last path segment of an item URI. Returns 1 if the
     * manager reports a deletion and 0 otherwise; only a deletion notifies observers.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final int match = sUriMatcher.match(uri);
        boolean deleted = false;
        switch (match) {
            case HUB_ENTRIES_ID:
                // For ".../beacon/42" the segment "42" becomes local id 42.
                long hubItemId = Long.parseLong(uri.getLastPathSegment());
                HubDataManager manager = Injector.getDependency(getContext(),
                        HubDataManager.class);
                deleted = manager.delete(hubItemId);
                break;
            case BEACON_ENTRIES_ID:
                long beaconItemId = Long.parseLong(uri.getLastPathSegment());
                BeaconDataManager beaconManager = Injector.getDependency(getContext(),
                        BeaconDataManager.class);
                deleted = beaconManager.delete(beaconItemId);
                break;
            case FENCE_ENTRIES_ID:
                long fenceItemId = Long.parseLong(uri.getLastPathSegment());
                FenceDataManager fenceManager = Injector.getDependency(getContext(), FenceDataManager.class);
                deleted = fenceManager.delete(fenceItemId);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        if (deleted) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            return 1;
        }
        return 0;
    }

    /**
     * Loads the stored record by local id, overwrites it from the sync columns, and saves it.
     * Returns 1 and notifies on the item URI only when the manager reports success.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final int match = sUriMatcher.match(uri);
        boolean updated = false;
        switch (match) {
            case HUB_ENTRIES_ID:
                long hubItemId = Long.parseLong(uri.getLastPathSegment());

                HubDataManager manager = Injector.getDependency(getContext(), HubDataManager.class);
                Hub hub = manager.read(hubItemId);
                // Update never touches remote_id or uid, so the identity stays as stored. The same
                // required-column rules as insert hold for address, version and updated_at.
                hub.mAddress = values.getAsString("address").toUpperCase(Locale.US);
                hub.mKey = values.getAsString("key");
                hub.mFwVersion = this.getVersionFromString(values.getAsString("version"));
                hub.mFwBuildNumber = this.getBuildNumberFromString(values
                        .getAsString("version"));
                hub.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                Integer model = values.getAsInteger("model");
                hub.mModel = model == null ? 0 : model.intValue();
                Long network = values.getAsLong("network");
                if (network != null) {
                    hub.mNetworkId = network;
                }
                String serial = values.getAsString("serial");
                if (serial != null) {
                    hub.mSerial = serial;
                }
                updated = manager.update(hub);
                break;
            case BEACON_ENTRIES_ID:
                long beaconItemId = Long.parseLong(uri.getLastPathSegment());

                BeaconDataManager beaconManager = Injector.getDependency(getContext(),
                        BeaconDataManager.class);
                Beacon beacon = beaconManager.read(beaconItemId);
                // Remote id, owner, uid and share_info are not rewritten on update, unlike insert,
                // which sets them.
                beacon.mName = values.getAsString("name");
                beacon.mAddress = values.getAsString("address").toUpperCase(Locale.US);
                beacon.mColor = values.getAsString("color");
                beacon.mFwVersion = this.getVersionFromString(values
                        .getAsString("version"));
                beacon.mFwBuildNumber = this.getBuildNumberFromString(values
                        .getAsString("version"));
                // Read as a Long, the same as insert. A missing "guardian" keeps the stored hub id.
                Long beaconGuardian = values.getAsLong("guardian");
                if (beaconGuardian != null) {
                    beacon.mRemoteHubID = beaconGuardian;
                }
                beacon.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                Integer beaconModel = values.getAsInteger("model");
                beacon.mModel = beaconModel == null ? 0 : beaconModel.intValue();
                String beaconSerial = values.getAsString("serial");
                if (beaconSerial != null) {
                    beacon.mSerial = beaconSerial;
                }
                String beaconSecret = values.getAsString("secret");
                if (beaconSecret != null) {
                    beacon.mSecret = beaconSecret;
                }
                Long beaconLocalId = values.getAsLong("local_id");
                if (beaconLocalId != null) {
                    beacon.mNetworkId = beaconLocalId;
                }
                Long beaconBdate = values.getAsLong("birthday");
                if (beaconBdate != null) {
                    beacon.mBirthday = new Date(beaconBdate);
                }
                Float beaconWeight = values.getAsFloat("weight");
                if (beaconWeight != null && beaconWeight > 0) {
                    beacon.mWeight = beaconWeight;
                }
                Integer beaconGender = values.getAsInteger("gender");
                Beacon.Gender[] genders = Beacon.Gender.values();
                if (beaconGender != null && beaconGender >= 0 && beaconGender < genders.length) {
                    beacon.mGender = genders[beaconGender];
                }
                Integer beaconSize = values.getAsInteger("size");
                Beacon.Size[] sizes = Beacon.Size.values();
                if (beaconSize != null && beaconSize >= 0 && beaconSize < sizes.length) {
                    beacon.mSize = sizes[beaconSize];
                }
                Integer beaconType = values.getAsInteger("type");
                Beacon.Type[] types = Beacon.Type.values();
                if (beaconType != null && beaconType >= 0 && beaconType < types.length) {
                    beacon.mType = types[beaconType];
                }                
                RemoteFindsterBreed breed = new RemoteFindsterBreed();
                if (breed.setContentValues(values)) {
                    beacon.mBreed = new Breed(breed);
                }
                
                updated = beaconManager.update(beacon);
                // The photo request does not depend on whether the update succeeded; it runs
                // whenever has_image is true.
                if (values.getAsBoolean("has_image")) {
                    RestClient.instance().getBeaconPhoto(beacon);
                }
                break;
            case FENCE_ENTRIES_ID:
                long fenceItemId = Long.parseLong(uri.getLastPathSegment());
                FenceDataManager fenceManager = Injector.getDependency(getContext(), FenceDataManager.class);
                Fence fence = fenceManager.read(fenceItemId);
                // The stored fence's type, not the incoming "type" column, decides how coordinates
                // are parsed, so an update cannot change a fence's type.
                fence.mName = values.getAsString("name");
                fence.mEnable = values.getAsBoolean("enable");
                if (fence.getType() == Fence.Type.CIRCULAR) {
                    fence.mValue = RemoteFence.getValueFromJson(values
                            .getAsString("coordinates"), fence.mType);
                } else {
                    // addAll replaces the points already on the stored fence.
                    fence.addAll(RemoteFence.getLatLngFromJson(values
                            .getAsString("coordinates"), fence.mType));
                }
                fence.mUpdatedAt = new Date(values.getAsLong("updated_at"));
                updated = fenceManager.update(fence);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // On failure nothing is notified and 0 is returned, so callers see no change.
        if (updated) {
            getContext().getContentResolver().notifyChange(uri, null, false);
            return 1;
        }
        return 0;
    }

    /**
     * Returns the text before the first hyphen. "2.0" has no hyphen and comes back whole, and a
     * null version throws.
     */
    private String getVersionFromString(String version) {
        return version.split("-")[0];
    }

    /**
     * Returns the second hyphen-separated part as an Integer, or null if it is absent or not a
     * number. For example, "1.4-7" gives 7, "1.4" gives null, "1.4-b7" gives null, and "1.4-7-rc"
     * gives 7 because later parts are ignored.
     */
    private Integer getBuildNumberFromString(String version) {
        String[] separated = version.split("-");
        if (separated.length > 1) {
            try {
                return Integer.parseInt(separated[1]);
            } catch (NumberFormatException ex) {
                return null;
            }
        }
        return null;
    }
}
