/*
 * Creates and migrates the app's local SQLite database of reports, comments, notifications,
 * incidence filters, text resources and neighbor-cell records. On first creation every table is
 * built and three "all" incidence rows are added. On upgrade, migration steps run one after
 * another from the stored version. Some steps rebuild the reports table and clear the saved
 * user-reports server timestamp in default shared preferences. If the steps do not end at the
 * current version, every table is dropped and built again.
 */
package com.evrafen.celreport.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String TAG = "DatabaseHelper";

	private static final String DATABASE_NAME = "celreport";

	/**
	 * Must equal the last migration constant. onUpgrade compares the version it reaches against
	 * this value, and a mismatch wipes all tables, so raising it without a matching case loses
	 * data.
	 */
	private static final int DATABASE_VERSION = 5;

	private static final int VER_LAUNCH = 1;
	private static final int VER_UNIVERSAL_USER = 2;
	private static final int VER_TEMP_ID = 3;
	private static final int VER_READ_REPORT_EXTRA_FIELDS = 4;
	private static final int VER_ID_CUSTOMER = 5;

	private static final String DATABASE_CREATE_TABLE_COMMENTS = "create table comments (_id integer, report_id integer,own integer,timestamp text,text text,isnew text,read integer DEFAULT 0,dirty integer DEFAULT 0);";

	private static final String DATABASE_CREATE_TABLE_INCIDENCES = "create table incidences (_id integer primary key autoincrement ,code text , description text,icon text,lang text,order_value integer,type text); ";

	private static final String DATABASE_CREATE_TABLE_NOTIFICATIONS = "create table notifications (_id integer primary key, datetime text,text text,isnew text,type integer DEFAULT 0,read integer DEFAULT 0,dirty integer DEFAULT 0);";

	/**
	 * The primary key is tempID, which autoincrements. The _id column has no uniqueness
	 * constraint.
	 */
	private static final String DATABASE_CREATE_TABLE_REPORTS = "create table reports (_id integer, status integer,universal_status integer DEFAULT 0,datetime text,code text,horizontal_accuracy double,lat double,lon double,location text,cid integer,lac integer,mcc integer,mnc integer,psc integer,pci integer,tac integer,stationId integer,stationLat double,stationLon double,networkId integer,systemId integer,signal_strength integer,timingAdvance integer,wifi integer DEFAULT 0,networkType text,phoneType text,id_customer text DEFAULT '',tempID INTEGER PRIMARY KEY AUTOINCREMENT); ";

	private static final String DATABASE_CREATE_TABLE_REPORTS_NEIGHBORS_CELL = "create table reports_neighborcells (_id integer primary key autoincrement, report_id integer,type text,cid integer,lac integer,psc integer,rssi integer); ";

	/**
	 * Inserting a row whose code and lang match an existing row replaces that row instead of
	 * failing.
	 */
	private static final String DATABASE_CREATE_TABLE_RESOURCES = "create table resources (code text, description text,lang text, UNIQUE (code, lang) ON CONFLICT REPLACE); ";

	private Context mContext;
	
	public DatabaseHelper(Context context) {
		// The application context is used so the helper never holds a shorter-lived context. The
		// same context is stored for preference access during onUpgrade.
		super(context.getApplicationContext(), DATABASE_NAME, null,
				DATABASE_VERSION);
		
		mContext = context.getApplicationContext();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_TABLE_COMMENTS);
		db.execSQL(DATABASE_CREATE_TABLE_INCIDENCES);
		db.execSQL(DATABASE_CREATE_TABLE_NOTIFICATIONS);
		db.execSQL(DATABASE_CREATE_TABLE_REPORTS);
		db.execSQL(DATABASE_CREATE_TABLE_RESOURCES);
		db.execSQL(DATABASE_CREATE_TABLE_REPORTS_NEIGHBORS_CELL);

		// Runs only after the incidences table exists. The full rebuild at the end of onUpgrade
		// also reaches it through onCreate.
		addFilterAllToIncidences(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
		// each step falls through to the next one
		switch (oldVersion) {
		case VER_LAUNCH:
			db.execSQL("ALTER TABLE reports ADD COLUMN universal_status INTEGER DEFAULT 0");
			
		case VER_UNIVERSAL_USER:
			db.execSQL("DROP TABLE IF EXISTS reports;");
			db.execSQL(DATABASE_CREATE_TABLE_REPORTS);
			//clear the report timestamp
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			// commit writes synchronously, so the timestamp is cleared before the later migration
			// steps run.
			sharedPrefs.edit().putString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_USER_REPORTS,
					null).commit();

		case VER_TEMP_ID:
			db.execSQL("DROP TABLE IF EXISTS reports;");
			db.execSQL(DATABASE_CREATE_TABLE_REPORTS);
			clearReportsTimestamp();
			
			db.execSQL("ALTER TABLE comments ADD COLUMN read INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE comments ADD COLUMN dirty INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE notifications ADD COLUMN type INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE notifications ADD COLUMN read INTEGER DEFAULT 0");
			db.execSQL("ALTER TABLE notifications ADD COLUMN dirty INTEGER DEFAULT 0");
			
		// From version 4 only this case runs: it adds id_customer, clears the timestamp and ends
		// at 5. From versions 1 to 3 the reports table was rebuilt by an earlier case, so the
		// ALTER is skipped.
		case VER_READ_REPORT_EXTRA_FIELDS:
			// a reports table recreated above already has the id_customer column
			if (oldVersion == VER_READ_REPORT_EXTRA_FIELDS) {
				db.execSQL("ALTER TABLE reports ADD COLUMN id_customer TEXT DEFAULT ''");
			}
			clearReportsTimestamp();
			oldVersion = VER_ID_CUSTOMER;
		}
		
		Log.w(TAG, "after upgrade logic, at version " + oldVersion);
		// A stored version outside 1 to 4, such as 0, matches no case and stays unchanged, so it
		// leads to a full rebuild.
		if (oldVersion != DATABASE_VERSION) {
			Log.w(TAG, "Destroying old data during upgrade");
			db.execSQL("DROP TABLE IF EXISTS comments;");
			db.execSQL("DROP TABLE IF EXISTS incidences;");
			db.execSQL("DROP TABLE IF EXISTS notifications;");
			db.execSQL("DROP TABLE IF EXISTS reports;");
			db.execSQL("DROP TABLE IF EXISTS reports_neighborcells;");
			db.execSQL("DROP TABLE IF EXISTS resources;");
			onCreate(db);
		}
	}

	/**
	 * The inserts are unconditional, and the autoincrement key plus the absence of uniqueness on
	 * code and lang mean a second call adds duplicate rows. Each row uses code 0 and order_value
	 * 0, one per language.
	 */
	public void addFilterAllToIncidences(SQLiteDatabase db) {
		ContentValues cv = new ContentValues();
		cv.put("code", 0);
		cv.put("description", "ALL");
		cv.put("icon", "");
		cv.put("lang", "en-US");
		cv.put("order_value", 0);
		cv.put("type", ConstantsApplication.INCIDENCE_TYPE_ALL);
		db.insert("incidences", null, cv);

		cv = new ContentValues();
		cv.put("code", 0);
		cv.put("description", "TODOS");
		cv.put("icon", "");
		cv.put("lang", "pt-PT");
		cv.put("order_value", 0);
		cv.put("type", ConstantsApplication.INCIDENCE_TYPE_ALL);
		db.insert("incidences", null, cv);

		cv = new ContentValues();
		cv.put("code", 0);
		cv.put("description", "ALLE");
		cv.put("icon", "");
		cv.put("lang", "nl-NL");
		cv.put("order_value", 0);
		cv.put("type", ConstantsApplication.INCIDENCE_TYPE_ALL);
		db.insert("incidences", null, cv);
	}
	
	/**
	 * Performs the same preference write as the version 2 step, which runs it inline.
	 */
	private void clearReportsTimestamp() {
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		sharedPrefs.edit().putString(ConstantsSharedPrefs.KEY_SERVER_TIMESTAMP_GET_USER_REPORTS,
				null).commit();
	}

}
