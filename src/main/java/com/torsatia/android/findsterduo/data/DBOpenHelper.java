/*
 * Creates, upgrades and wipes the app's SQLite database "data.sql" on top of droidparts'
 * AbstractDBOpenHelper, using the name and class tables from DB. A fresh install creates one table
 * per class in DB.CLASS. An existing database is upgraded one version at a time, and each version
 * step either adds columns, creates tables or re-checks that every table exists. clear() empties
 * all tables and then deletes the image folder from disk.
 */
package com.torsatia.android.findsterduo.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Coordinate;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.helper.easyimage.EasyImageFiles;
import com.torsatia.android.findsterduo.logging.Log;

import java.io.File;

import org.droidparts.Injector;
import org.droidparts.persist.sql.AbstractDBOpenHelper;

public class DBOpenHelper extends AbstractDBOpenHelper {
	protected final String TAG = getClass().getSimpleName();

	/**
	 * Schema version 31 is the newVersion passed to onUpgrade. Raising it without adding a
	 * matching case means the new step does nothing on upgrade.
	 */
	public DBOpenHelper(Context ctx) {
		// TODO - Update when a new version is created.
		super(ctx, "data.sql", 31);
	}

	@Override
	protected void onCreateTables(SQLiteDatabase db) {
		// The base helper derives each table's name and columns from the model class, so this loop
		// covers every table listed in DB.CLASS.
		for (Class cls : DB.CLASS) {
			createTables(db, cls);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is pre-incremented before the switch, so case N performs the step that moves
		// from N-1 to N. For example, upgrading from 28 to 31 runs cases 29, 30 and 31 in order.
		// Versions with no case, such as 3 or 12, simply pass through.
		while (oldVersion < newVersion) {
			// TODO - Update here when a new version is created.
			switch (++oldVersion) {
				case 2:
					addMissingColumns(db, Beacon.class);
					break;
				case 4:
					addMissingColumns(db, Coordinate.class);
					break;
				case 5:
					addMissingColumns(db, Fence.class);
					break;
				case 6:
					createTables(db, ActivityData.class);
					createTables(db, HistoryEntry.class);
					break;
				case 7:
					addMissingColumns(db, Hub.class);
					break;
				case 11:
					addMissingColumns(db, ActivityData.class);
					break;
				case 13:
					db.delete(DB.Table.NOTIFICATIONS, null, null);
					break;
				case 14:
					// Instead of naming specific tables, this step creates any table from
					// DB.TABLES that is still absent.
					checkTables(db);
					break;
				case 16:
					addMissingColumns(db, HistoryEntry.class);
					break;
				case 17:
					addMissingColumns(db, Beacon.class);
					break;
				case 18:
					addMissingColumns(db, Hub.class);
					addMissingColumns(db, Beacon.class);
					break;
				case 20:
					addMissingColumns(db, Hub.class);
					break;
				case 21:
					addMissingColumns(db, Hub.class);
					addMissingColumns(db, Beacon.class);
					break;
				case 22:
					addMissingColumns(db, Beacon.class);
					break;
				case 23:
					addMissingColumns(db, Beacon.class);
					break;
				case 24:
					addMissingColumns(db, HistoryEntry.class);
					break;
				case 25:
					addMissingColumns(db, History.class);
					break;
				case 26:
					addMissingColumns(db, Notification.class);
					break;
				case 27:
					checkTables(db);
					// TODO - add missing columns to any database from version 26 or before
					addMissingColumns(db, HistoryEntry.class);
					break;
				case 28:
					checkTables(db);
					// TODO - add missing columns to any database from version 26 or before
					addMissingColumns(db, Beacon.class);
					break;
				case 29:
					addMissingColumns(db, Hub.class);
					addMissingColumns(db, Beacon.class);
					addMissingColumns(db, WalkData.class);
					addMissingColumns(db, ActivityData.class);
					break;
				case 30:
					checkTables(db);
					break;
				case 31:
					addMissingColumns(db, Hub.class);
					addMissingColumns(db, Beacon.class);
					break;
			}
		}
	}

	/**
	 * Looks up each name from DB.TABLES in sqlite_master and creates the missing table from
	 * DB.CLASS at the same index. It is correct only while the two arrays stay aligned.
	 */
	private void checkTables(SQLiteDatabase db) {
		for (int i = 0; i < DB.TABLES.length; i++) {
			Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + DB.TABLES[i] + "'", null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					// Table exists
					Log.e(TAG, "Table " + DB.TABLES[i] + " exists.");
				} else {
					// Table does not exist
					Log.e(TAG, "Table " + DB.TABLES[i] + " does not exist.");
					createTables(db, DB.CLASS[i]);
				}

				cursor.close();
			}
		}

	}

	public void clear() {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes rows from every table, walking from the last array entry to the first, but keeps
		// the tables themselves.
		for (int i = DB.TABLES.length - 1; i >= 0; i--) {
			db.delete(DB.TABLES[i], null, null);
		}
		File eifFolder = new File(EasyImageFiles.getFolderLocation(Injector.getApplicationContext()));
		deleteRecursive(eifFolder);

	}

	/**
	 * Works depth-first, so every child is removed before its parent directory is deleted.
	 */
	private void deleteRecursive(File fileOrDirectory) {
		if (fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				deleteRecursive(child);
			}
		}

		fileOrDirectory.delete();
	}
}
