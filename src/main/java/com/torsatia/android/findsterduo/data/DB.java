/*
 * Defines the SQLite schema names shared by the persistence layer: table names, column names, and
 * two parallel arrays that tie each table name to the model class persisted in it. The open helper
 * creates tables by walking CLASS, and checks and clears them by walking TABLES, so a table and
 * its class must sit at the same index in both arrays. Adding a table therefore means adding its
 * name to Table, its columns to Column, and one entry to each array at the same position. All
 * names are plain string literals, and the database uses the literal, not the constant name.
 */
package com.torsatia.android.findsterduo.data;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.ActivityRawData;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Breed;
import com.torsatia.android.findsterduo.data.local.Coordinate;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.data.local.WalkData;

/**
 * Holds only static constants and nested interfaces. TABLES and CLASS are protected, so only
 * classes in this package, such as the open helper, read them, and they are read by index.
 */
public class DB {
	/**
	 * Extends the droidparts table contract so that these names are available alongside whatever
	 * that contract declares. Each value is the actual SQLite table name.
	 */
	public interface Table extends org.droidparts.contract.DB.Table {
		/**
		 * Table names are stored in singular form even where the constant is plural, so raw SQL
		 * must use the value, for example "hub" rather than "hubs".
		 */
		public final static String HUBS = "hub";
		public final static String BEACON = "beacon";
		public final static String FENCES = "fence";
		public final static String NOTIFICATIONS = "notification";
		public final static String COORDINATES = "coordinates";
		public final static String HISTORY = "history";
		public final static String HISTORY_ENTRY = "history_entry";

		// NEW_DB -- Add the new table to this interface
		public final static String ACTIVITY = "activity";
		/**
		 * The four tables below sit at the end of TABLES and CLASS in the same order as declared
		 * here, after the activity table.
		 */
		public final static String WALK = "walk";
		public static final String BREED = "breed";
		public static final String ACTIVITY_SUMMARY = "activity_summary";
		public static final String ACTIVITY_RAW = "activity_raw";
	}

	// NEW_DB -- Add the column interface to this interface
	public interface Column extends org.droidparts.contract.DB.Column {
		/**
		 * Columns for every table share one flat namespace, grouped by a table prefix on the
		 * constant name. The same literal, such as "uid", "battery", "rssi" or "updated_at", is
		 * reused across groups because each group names a column in a different table. Within a
		 * single group, no two constants share a value. The hub address constant is stored as the
		 * column "network", not "address"; that literal belongs to HUB_ADDRESS below.
		 */
		public final static String HUB_MAZE_ADDRESS = "network";
		public final static String HUB_REMOTE_ID = "remote_id";
		public final static String HUB_BATTERY = "battery";
		public final static String HUB_CONNECTIVITY = "connectivity";
		public final static String HUB_KEY = "key";
		public final static String HUB_BATTERY_PROFILE = "battery_profile";
		public final static String HUB_RSSI = "rssi";
		public final static String HUB_ADDRESS = "address";
		public final static String HUB_MODEL = "model";
		public final static String HUB_SERIAL = "serial";
		public final static String HUB_VERSION = "version";
		public final static String HUB_BUILD_NUMBER = "b_number";
		public final static String HUB_UID = "uid";
		public final static String HUB_DELETED = "deleted";
		public final static String HUB_UPDATED_AT = "updated_at";

		/**
		 * Beacon columns. Several constants are stored under a different literal than their name
		 * suggests: the hub id is "guardian", the user id is "owner" and the address constant
		 * below is "local_id". Queries against the beacon table must use these values.
		 */
		public final static String BEACON_UID = "uid";
		public final static String BEACON_HUB_ID = "guardian";
		public final static String BEACON_ACTIVITY = "activity";
		public final static String BEACON_BATTERY = "battery";
		public final static String BEACON_BATTERY_PROFILE = "battery_profile";
		public final static String BEACON_BREED = "breed";
		public final static String BEACON_CONNECTIVITY = "connectivity";
		public final static String BEACON_MAZE_ADDRESS = "local_id";
		public final static String BEACON_REMOTE_ID = "remote_id";
		/**
		 * The last known location is split across five scalar columns (accuracy, latitude,
		 * longitude, fix and time) instead of referencing the coordinates table.
		 */
		public final static String BEACON_LOCATION_ACC = "location_acc";
		public final static String BEACON_LOCATION_LAT = "location_lat";
		public final static String BEACON_LOCATION_LON = "location_lon";
		public final static String BEACON_LOCATION_FIX = "location_fix";
		public final static String BEACON_LOCATION_TIME = "location_time";
		public final static String BEACON_NAME = "name";
		public final static String BEACON_PAWS = "paws";
		public final static String BEACON_RSSI = "rssi";
		public final static String BEACON_STATE = "state";
		public final static String BEACON_USER_ID = "owner";
		public final static String BEACON_TYPE = "type";
		public final static String BEACON_MODEL = "model";
		public final static String BEACON_SERIAL = "serial";
		public final static String BEACON_VERSION = "version";
		public final static String BEACON_BUILD_NUMBER = "b_number";
		public final static String BEACON_SECRET = "secret";
		public final static String BEACON_BIRTHDAY = "birthday";
		public final static String BEACON_COLOR = "color";
		public final static String BEACON_GENDER = "gender";
		public final static String BEACON_HAS_IMAGE = "has_image";
		public final static String BEACON_IMAGE_PATH = "image_path";
		public final static String BEACON_SHARE_INFO = "share_info";
		public final static String BEACON_WEIGHT = "weight";
		public final static String BEACON_SIZE = "size";
		public final static String BEACON_SF = "sf";
		public final static String BEACON_PWR = "pwr";
		public final static String BEACON_TIMEOUT = "timeout";
		public final static String BEACON_DELETED = "deleted";
		public final static String BEACON_ADDRESS = "address";
		public final static String BEACON_UPDATED_AT = "updated_at";

		/**
		 * Fence columns. FENCE_COORDINATES is a column named "coordinates" inside the fence table.
		 * It only shares its text with Table.COORDINATES, which names a whole separate table.
		 */
		public final static String FENCE_ENABLE = "enable";
		public final static String FENCE_COLOR = "color";
		public final static String FENCE_COORDINATES = "coordinates";
		public final static String FENCE_VALUE = "value";
		public final static String FENCE_NAME = "name";
		public final static String FENCE_REMOTE_ID = "remote_id";
		public final static String FENCE_EDGES = "edges";
		public final static String FENCE_TYPE = "type";
		public final static String FENCE_UID = "uid";
		public final static String FENCE_DELETED = "deleted";
		public final static String FENCE_UPDATED_AT = "updated_at";

		/**
		 * Notification columns. The read flag is stored as "read" and the time as "timestamp".
		 */
		public final static String NOTIFICATION_ISREAD = "read";
		public final static String NOTIFICATION_TYPE = "type";
		public final static String NOTIFICATION_TIME = "timestamp";
		public final static String NOTIFICATION_TITLE = "title";
		public final static String NOTIFICATION_MESSAGE = "message";

		/**
		 * Coordinate columns keep three position sources side by side: a plain latitude/longitude
		 * pair, a guardian triple and a findster triple, each triple with its own accuracy. SF and
		 * P are stored under the longer names "spreading_factor" and "power".
		 */
		public final static String COORDINATE_LATLITUDE = "latitude";
		public final static String COORDINATE_LONGITUDE = "longitude";
		public final static String COORDINATE_SYNC = "sync";
		public final static String COORDINATE_UID = "uid";
		public final static String COORDINATE_ACTIVITY = "activity";
		public final static String COORDINATE_GUARDIAN_LATITUDE = "guardian_latitude";
		public final static String COORDINATE_GUARDIAN_LONGITUDE = "guardian_longitude";
		public final static String COORDINATE_GUARDIAN_ACCURACY = "guardian_accuracy";
		public final static String COORDINATE_RSSI = "rssi";
		public final static String COORDINATE_SF = "spreading_factor";
		public final static String COORDINATE_P = "power";
		public final static String COORDINATE_FINDSTER_LATITUDE = "findster_latitude";
		public final static String COORDINATE_FINDSTER_LONGITUDE = "findster_longitude";
		public final static String COORDINATE_FINDSTER_ACCURACY = "findster_accuracy";
		public final static String COORDINATE_TIMESTAMP = "timestamp";
		public final static String COORDINATE_ASSISTED_GPS = "assisted_gps";
		public final static String COORDINATE_LOW_POWER = "low_power";

		/**
		 * History columns, including a date split into separate year, month and day columns, plus
		 * counts and references to entries and walks.
		 */
		public final static String HISTORY_TIME = "time";
		public final static String HISTORY_LOCATIONS = "locations";
		public final static String HISTORY_NUM_ENTRIES = "num_entries";
		public final static String HISTORY_WALK_UID = "walk_uid";
		public final static String HISTORY_UPDATED = "updated";
		public final static String HISTORY_DATE_YEAR = "year";
		public final static String HISTORY_DATE_MONTH = "month";
		public final static String HISTORY_DATE_DAY = "day";
		public final static String HISTORY_CHILDPET = "childpet";
		public static final String HISTORY_WALKS = "walks";

		/**
		 * History entry columns reuse many of the same literals as the coordinate group, for
		 * example "spreading_factor", "power" and "assisted_gps". A value can therefore be read by
		 * the same column name from either table. It adds battery columns and the bluetooth and
		 * offline flags.
		 */
		public final static String HISTORY_ENTRY_UID = "uid";
		public final static String HISTORY_ENTRY_GUARDIAN_LATITUDE = "guardian_latitude";
		public final static String HISTORY_ENTRY_GUARDIAN_LONGITUDE = "guardian_longitude";
		public final static String HISTORY_ENTRY_GUARDIAN_ACCURACY = "guardian_accuracy";
		public final static String HISTORY_ENTRY_GUARDIAN_BATTERY = "guardian_battery";
		public final static String HISTORY_ENTRY_BEACON = "beacon";
		public final static String HISTORY_ENTRY_LATLITUDE = "latitude";
		public final static String HISTORY_ENTRY_LONGITUDE = "longitude";
		public final static String HISTORY_ENTRY_FINDSTER_LATITUDE = "findster_latitude";
		public final static String HISTORY_ENTRY_FINDSTER_LONGITUDE = "findster_longitude";
		public final static String HISTORY_ENTRY_FINDSTER_ACCURACY = "findster_accuracy";
		public final static String HISTORY_ENTRY_FINDSTER_BATTERY = "findster_battery";
		public final static String HISTORY_ENTRY_DATE = "date";
		public final static String HISTORY_ENTRY_SYNC = "sync";
		public final static String HISTORY_ENTRY_ACTIVITY = "activity";
		public final static String HISTORY_ENTRY_PAWS = "paws";
		public final static String HISTORY_ENTRY_SF = "spreading_factor";
		public final static String HISTORY_ENTRY_POWER = "power";
		public final static String HISTORY_ENTRY_RSSI = "rssi";
		public final static String HISTORY_ENTRY_TIMESTAMP = "timestamp";
		public final static String HISTORY_ENTRY_ASSISTED_GPS = "assisted_gps";
		public final static String HISTORY_ENTRY_LOW_POWER = "low_power";
		public final static String HISTORY_ENTRY_VIA_BLUETOOTH = "via_bluetooth";
		public final static String HISTORY_ENTRY_FROM_OFFLINE = "from_offline";

		// NEW_DB -- ColumnsDefines
		public static final String ACTIVITY_PERIOD = "period";
		/**
		 * Activity columns. The period, week, source and distance constants together with the
		 * time, calorie and paws constants all live in the activity table.
		 */
		public static final String ACTIVITY_WEEK = "week";
		public static final String ACTIVITY_SOURCE = "source";
		public static final String ACTIVITY_DISTANCE = "distance";

		public static final String ACTIVITY_WALKING_TIME = "walking_time";
		public static final String ACTIVITY_RESTING_TIME = "resting_time";

		public static final String ACTIVITY_DATE = "date";

		public static final String ACTIVITY_START_TIME = "start_time";
		public static final String ACTIVITY_END_TIME = "end_time";

		public static final String ACTIVITY_CALORIES = "calories";
		public static final String ACTIVITY_BEACON = "beacon";
		public static final String ACTIVITY_PAWS_WALKED = "paws_walked";

		/**
		 * Walk columns. Start and end are stored as "start_ts" and "end_ts", and the ended flag as
		 * "is_ended".
		 */
		public static final String WALK_UID = "uid";
		public static final String WALK_START = "start_ts";
		public static final String WALK_END = "end_ts";
		public static final String WALK_FINDSTER = "findster";
		public static final String WALK_STATS = "stats";
		public static final String WALK_LOCATIONS = "locations";
		public static final String WALK_ENDED = "is_ended";
		/**
		 * Breed columns. BREED_RID is stored as "rdi". Weight and height each use a low and a high
		 * column, which form a range.
		 */
		public static final String BREED_NAME = "name";
		public static final String BREED_PET_TYPE = "pet_type";
		public static final String BREED_RID = "rdi";
		public static final String BREED_WEIGHT_LOW = "weight_low";
		public static final String BREED_WEIGHT_HIGH = "weight_high";
		public static final String BREED_HEIGHT_LOW = "height_low";
		public static final String BREED_HEIGHT_HIGH = "height_high";
		/**
		 * Activity summary columns: resting, active and excited times, paws, level and timestamp,
		 * keyed by "uuid", with an uploaded flag and a raw data column.
		 */
		public static final String ACTIVITY_SUMMARY_UPLOADED = "uploaded";
		public static final String ACTIVITY_SUMMARY_UUID = "uuid";
		public static final String ACTIVITY_SUMMARY_FINDSTER = "findster";
		public static final String ACTIVITY_SUMMARY_TIME_RESTING = "time_resting";
		public static final String ACTIVITY_SUMMARY_TIME_ACTIVE = "time_active";
		public static final String ACTIVITY_SUMMARY_TIME_EXCITED = "time_excited";
		public static final String ACTIVITY_SUMMARY_PAWS = "paws";
		public static final String ACTIVITY_SUMMARY_LEVEL = "level";
		public static final String ACTIVITY_SUMMARY_TIMESTAMP = "timestamp";
		public static final String ACTIVITY_SUMMARY_RAW_DATA = "raw_data";
		/**
		 * Raw activity columns reuse the summary's "uuid", "level" and "timestamp" literals but
		 * belong to their own table.
		 */
		public static final String ACTIVITY_RAW_UUID = "uuid";
		public static final String ACTIVITY_RAW_LEVEL = "level";
		public static final String ACTIVITY_RAW_TIMESTAMP = "timestamp";
	}

	// NEW_DB -- Add the new table to this array. (The array needs to allign with the CLASS array
	protected static String[] TABLES = new String[] { Table.HUBS, Table.BEACON, Table.FENCES, Table.NOTIFICATIONS,
			Table.COORDINATES, Table.HISTORY, Table.HISTORY_ENTRY, Table.ACTIVITY, Table.WALK, Table.BREED,
			Table.ACTIVITY_SUMMARY, Table.ACTIVITY_RAW };

	// NEW_DB -- Add the new model class to this array. (The array needs to allign with the TABLES array
	protected static Class[] CLASS = new Class[] { Hub.class, Beacon.class, Fence.class, Notification.class,
			Coordinate.class, History.class, HistoryEntry.class, ActivityData.class, WalkData.class, Breed.class,
			ActivitySummaryData.class, ActivityRawData.class };
}
