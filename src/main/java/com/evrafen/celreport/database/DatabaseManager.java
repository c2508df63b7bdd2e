/*
 * Stores reports with their neighbouring cells and comments, plus notifications, incidence types
 * and localized text resources, in one SQLite database, with insert, update, delete, lookup and
 * count operations for them. A DatabaseHelper built in the constructor supplies the writable
 * database in open(), and every data method reads the mDatabase field, so open() has to run before
 * any of them. Most methods lock on this instance, so calls through one manager run one at a time.
 * Methods returning a Cursor leave closing it to the caller, while counting and lookup methods
 * close their own. saveReport is the main write path: it chooses between deleting, inserting or
 * updating the report row, then appends the report's neighbour cells and new comments.
 */
package com.evrafen.celreport.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.NeighborCellInfo;
import com.evrafen.celreport.pojos.Notification;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.pojos.Resource;
import com.evrafen.celreport.utils.ReportHelper;

import java.util.LinkedList;

public class DatabaseManager {
	
	/**
	 * Log tag used by saveReport; it is public, static and not final, so any code can reassign it.
	 */
	public static String TAG = "DatabaseManager";
	
	/**
	 * Table names; each query, insert, update and delete below takes one of these as its first
	 * argument.
	 */
	public static final String DATABASE_TABLE_REPORTS = "reports";
	public static final String DATABASE_TABLE_RESOURCES = "resources";
	public static final String DATABASE_TABLE_REPORTS_NEIGHBORCELLS = "reports_neighborcells";	
	public static final String DATABASE_TABLE_NOTIFICATIONS = "notifications";
	public static final String DATABASE_TABLE_COMMENTS = "comments";
	public static final String DATABASE_TABLE_INCIDENCES = "incidences";



	/**
	 * Report columns. Several tables share "_id", and both the neighbour-cell and comment tables
	 * link back through a "report_id" column.
	 */
	public static final String KEY_REPORTS_ID = "_id";	
	public static final String KEY_REPORTS_ID_CUSTOMER = "id_customer";
	public static final String KEY_REPORTS_STATUS = "status";
	public static final String KEY_REPORTS_DATETIME = "datetime";
	public static final String KEY_REPORTS_CODE = "code";
	public static final String KEY_REPORTS_HORIZONTAL_ACCURACY = "horizontal_accuracy";
	public static final String KEY_REPORTS_LATITUDE = "lat";
	public static final String KEY_REPORTS_LONGITUDE = "lon";
	public static final String KEY_REPORTS_LOCATION = "location";
	public static final String KEY_REPORTS_CID = "cid";
	public static final String KEY_REPORTS_LAC = "lac";
	public static final String KEY_REPORTS_PHONE_TYPE = "phoneType";
	public static final String KEY_REPORTS_WIFI = "wifi";
	public static final String KEY_REPORTS_NETWORK_TYPE = "networkType";
	/**
	 * Column matched by updateReport and by the draft branch of saveReport; saveReport never
	 * writes it through its own values.
	 */
	public static final String KEY_REPORTS_TEMP_ID = "tempID";
	public static final String KEY_REPORTS_NETWORK_ID = "networkId";
	public static final String KEY_REPORTS_SYSTEM_ID = "systemId";
	public static final String KEY_REPORTS_STATION_ID = "stationId";
	public static final String KEY_REPORTS_STATION_LAT = "stationLat";
	public static final String KEY_REPORTS_STATION_LON = "stationLon";
	public static final String KEY_REPORTS_USTATUS = "universal_status";
	
	/**
	 * Neighbour-cell columns; saveNeighborCells fills report_id with the report's temp id, not its
	 * _id.
	 */
	public static final String KEY_REPORTS_NEIGHBOR_ID = "_id";
	public static final String KEY_REPORTS_NEIGHBOR_REPORT_ID = "report_id";
	public static final String KEY_REPORTS_NEIGHBOR_TYPE = "type";
	public static final String KEY_REPORTS_NEIGHBOR_CID = "cid";
	public static final String KEY_REPORTS_NEIGHBOR_LAC = "lac";
	public static final String KEY_REPORTS_NEIGHBOR_PSC = "psc";
	public static final String KEY_REPORTS_NEIGHBOR_RSSI = "rssi";

	public static final String KEY_NOTIFICATIONS_ID = "_id";
	public static final String KEY_NOTIFICATIONS_DATETIME = "datetime";
	public static final String KEY_NOTIFICATIONS_TEXT = "text";
	/**
	 * Notification columns; "isnew" holds the text "yes" on insert, while "read" holds 1 or 0 and
	 * is what getNumberNewNotifications counts.
	 */
	public static final String KEY_NOTIFICATIONS_ISNEW = "isnew";
	public static final String KEY_NOTIFICATIONS_READ = "read";
	public static final String KEY_NOTIFICATIONS_TYPE = "type";
	
	/**
	 * Comment columns; saveComments writes "isnew" as "yes" or "no" depending on whether the
	 * comment is the user's own.
	 */
	public static final String KEY_COMMENTS_ID = "_id";
	public static final String KEY_COMMENTS_REPORT_ID = "report_id";
	public static final String KEY_COMMENTS_OWN = "own";
	public static final String KEY_COMMENTS_ISNEW = "isnew";
	public static final String KEY_COMMENTS_TEXT = "text";
	public static final String KEY_COMMENTS_READ = "read";
	public static final String KEY_COMMENTS_TIMESTAMP = "timestamp";

	/**
	 * Resource columns: a description is looked up by the pair of lang and code.
	 */
	public static final String KEY_RESOURCES_LANG = "lang";
	public static final String KEY_RESOURCES_CODE = "code";
	public static final String KEY_RESOURCES_DESCRIPTION = "description";
	
	/**
	 * Incidence rows are keyed by the pair of code and lang in saveIncidences.
	 */
	public static final String KEY_INCIDENCES_ID = "_id";
	public static final String KEY_INCIDENCES_LANG = "lang";
	public static final String KEY_INCIDENCES_CODE = "code";
	public static final String KEY_INCIDENCES_DESCRIPTION = "description";
	public static final String KEY_INCIDENCES_ICON = "icon";
	/**
	 * ORDER is an SQL reserved word; this name can appear unquoted in the ORDER BY clauses of the
	 * incidence queries.
	 */
	public static final String KEY_INCIDENCES_ORDER = "order_value";
	public static final String KEY_INCIDENCES_TYPE = "type";

	private Context mContext;
    /**
     * Null until open() runs; every data method dereferences it without a check.
     */
    private SQLiteDatabase mDatabase;
    private DatabaseHelper mDBHelper;

    /**
     * Only builds the helper; no database is opened until open() is called.
     */
    public DatabaseManager(Context ctx) {
        this.mContext = ctx;
        mDBHelper = new DatabaseHelper(mContext);
    }

    /**
     * Returns this so construction and opening can be chained in one expression.
     */
    public DatabaseManager open() throws SQLException {
        synchronized (this) {
            mDatabase = mDBHelper.getWritableDatabase();
            return this;
        }
    }

    /**
     * Closes the helper's database; mDatabase keeps its reference, so data calls made after this
     * and before another open() use a closed handle.
     */
    public void close() {
        synchronized (this) {
            mDBHelper.close();
        }
    }
    
	/*
	 **  DELETE METHODS 
	 */
    
	public boolean deleteReportById(int id) {		
        synchronized (this) {	        
		    // Returns true when at least one row was removed. saveReport calls this while already
		    // holding the lock; Java monitors are reentrant, so the nested synchronized block does
		    // not block.
		    return mDatabase.delete(DATABASE_TABLE_REPORTS,
		    		KEY_REPORTS_ID + "=?",
		    		new String[]{Integer.toString(id)}) > 0;	        
        }

	}    
    
    public boolean deleteNotifications() {
    	synchronized (this) {	        
    		// Null where-clause and arguments remove every notification row.
    		return mDatabase.delete(DATABASE_TABLE_NOTIFICATIONS,null,null) > 0;
        }
    }
    
    /**
     * Returns the number of rows removed; every row with this code goes, in every language.
     */
    public int deleteIncidence(String code){
    	return mDatabase.delete(DATABASE_TABLE_INCIDENCES, 
				KEY_INCIDENCES_CODE + " = ?",
				new String[]{code});
    }
    
    /**
     * Clears comments, notifications and reports in that order, each with a null where-clause;
     * neighbour cells, resources and incidences are left in place.
     */
    public void cleanUserDataFromDatabase(){
    	mDatabase.delete(DATABASE_TABLE_COMMENTS, null, null);
    	mDatabase.delete(DATABASE_TABLE_NOTIFICATIONS, null, null);
    	mDatabase.delete(DATABASE_TABLE_REPORTS, null, null);
    }

    /*
	 **  REPORTS 
	 */
	
	public Report saveReport(Report r) {	
        synchronized (this) {
        	// Every column is written on each save, so an update through the existing-row branch
        	// overwrites all these fields with the values held in r.
        	ContentValues vals = new ContentValues();
        	vals.put(KEY_REPORTS_ID, r.getId());        	
        	vals.put(KEY_REPORTS_STATUS, r.getStatus());
        	Log.i(TAG,"id: " + r.getId() + ", status: " +r.getStatus() + ", tempID "+ r.getTempId());
        	vals.put(KEY_REPORTS_DATETIME, r.getDatetime());
        	vals.put(KEY_REPORTS_CODE, r.getCode());
        	vals.put(KEY_REPORTS_HORIZONTAL_ACCURACY, r.getHorizontalAccuracy());
        	vals.put(KEY_REPORTS_LATITUDE, r.getLat());
        	vals.put(KEY_REPORTS_LONGITUDE, r.getLon());
        	vals.put(KEY_REPORTS_LOCATION, r.getLocation());
        	vals.put(KEY_REPORTS_CID, r.getCellIdentifier());
        	vals.put(KEY_REPORTS_LAC, r.getLocalAreaCode());
        	vals.put(KEY_REPORTS_PHONE_TYPE, r.getTelephoneType());
        	vals.put(KEY_REPORTS_NETWORK_TYPE, r.getNetworkType());
        	// Booleans are stored as 1 or 0 in the wifi column.
        	vals.put(KEY_REPORTS_WIFI, r.isWifi()?1:0);
		
	        vals.put(KEY_REPORTS_NETWORK_ID, r.getNetworkId());
        	vals.put(KEY_REPORTS_SYSTEM_ID, r.getSystemId());
        	vals.put(KEY_REPORTS_STATION_ID, r.getStationId());
        	vals.put(KEY_REPORTS_STATION_LAT, r.getStationLatitude());
        	vals.put(KEY_REPORTS_STATION_LON, r.getStationLongitude());
	        
	        // Universal Status
	        vals.put(KEY_REPORTS_USTATUS, r.getUniversalStatus());
	        
	        // id customer
	        vals.put(KEY_REPORTS_ID_CUSTOMER, r.getIdCustomer());
	        		        
	        // The existence check runs before any write so the delete, insert or update branch
	        // below can be chosen on one result.
	        Cursor query = mDatabase.query(DATABASE_TABLE_REPORTS, null, 
	        		KEY_REPORTS_ID + "=?",
	        		new String[]{String.valueOf(r.getId())}, null, null, null);
	        boolean exists = false;
	        // _id 0 marks every draft not sent yet, so it never names one stored report
	        if (r.getId() != ConstantsApplication.ID_REPORTS_NOT_SENT && query.getCount()>0){
	        	exists = true;
	        }
	        // The cursor is only needed for its count and is closed before any write.
	        query.close();
	        // status 4: the report is removed locally instead of being stored
	        if (r.getStatus() == ConstantsApplication.REPORT_STATUS_DELETED) {
	        	if (exists)
	        		deleteReportById(r.getId());
	        	// The early return skips saveNeighborCells and saveComments, so a deleted report
	        	// adds no cells or comments.
	        	return r;
	        }

	        if (!exists){
	        	// Three outcomes: temp id 0 inserts a fresh row; a non-zero temp id first tries to
	        	// refresh the unsent draft with that temp id; an existing server id updates the
	        	// row by _id.
	        	if (r.getTempId()==0){
	        		// only insert if it has no tempID
	        		long id = mDatabase.insert(DATABASE_TABLE_REPORTS, null, vals);
	        		// insert returns the new row id as a long, which is narrowed to int and kept
	        		// as the report's temp id; insert returns -1 when the insert fails, and that
	        		// value is stored the same way.
	        		r.setTempId((int) id);	        		
	        	}else{
	        		// if tempID not 0, update reports based on tempID where _id is 0
	        		int updated = mDatabase.update(DATABASE_TABLE_REPORTS, vals, 
			        		KEY_REPORTS_TEMP_ID + "=? AND "+KEY_REPORTS_ID+ "= 0",
			        		new String[]{String.valueOf(r.getTempId())});
	        		if (updated==0)
	        			mDatabase.insert(DATABASE_TABLE_REPORTS, null, vals);
	        	}	        	
	        }else{	        	
	        	// Existing rows are matched only by _id; tempID plays no part here.
	        	mDatabase.update(DATABASE_TABLE_REPORTS, vals, 
		        		KEY_REPORTS_ID + "=? ",
		        		new String[]{String.valueOf(r.getId())});
	        }        
        }
        // These run after the synchronized block ends, each taking the lock again on its own, so
        // another thread can act between the report write and these writes.
        saveNeighborCells(r);
        saveComments(r);		    	
		// The same object is returned, carrying the temp id set by the insert branch when that
		// branch ran.
		return r;		
	}
	
	/**
	 * Changes only location text and coordinates of the row whose _id equals id; every other
	 * column is kept.
	 */
	public void updateReportLocation(int id, String location, double lat, double lon) {	
        synchronized (this) {
        	ContentValues vals = new ContentValues();  
        	vals.put(KEY_REPORTS_LOCATION, location);
        	vals.put(KEY_REPORTS_LATITUDE, lat);
        	vals.put(KEY_REPORTS_LONGITUDE, lon);
        	
	        mDatabase.update(DATABASE_TABLE_REPORTS, vals, "_id = ?",
					new String[] { String.valueOf(id) });
        }	        
	}
    	

	/**
	 * Rows are matched by tempID rather than _id, and _id is written too, so the matched row takes
	 * whatever id r now holds. Only status, universal status, code, accuracy, coordinates and
	 * location change.
	 */
	public void updateReport(Report r) {	
        synchronized (this) {
        	ContentValues vals = new ContentValues();
        	vals.put(KEY_REPORTS_ID, r.getId());
        	vals.put(KEY_REPORTS_STATUS, r.getStatus());
        	vals.put(KEY_REPORTS_USTATUS, r.getUniversalStatus());
        	vals.put(KEY_REPORTS_CODE, r.getCode());
        	vals.put(KEY_REPORTS_HORIZONTAL_ACCURACY, r.getHorizontalAccuracy());
        	vals.put(KEY_REPORTS_LATITUDE, r.getLat());
        	vals.put(KEY_REPORTS_LONGITUDE, r.getLon());
        	vals.put(KEY_REPORTS_LOCATION, r.getLocation());
		
	        mDatabase.update(DATABASE_TABLE_REPORTS, vals, 
	        		KEY_REPORTS_TEMP_ID + "=?", 
	        		new String[]{String.valueOf(r.getTempId())});
		    		
        }	    	
		
	}
	
	public void saveNeighborCells(Report r) {	
        synchronized (this) {

        	// Each call inserts every cell in the list again; nothing checks for rows already
        	// saved for this report.
        	LinkedList<NeighborCellInfo> list = r.getNeighboringCellInfo();
        	
        	// save neighbors
        	for (NeighborCellInfo n:list){
	        	ContentValues vals = new ContentValues();		       
			    // The link is the temp id, while saveComments links comments by the report's _id.
			    vals.put(KEY_REPORTS_NEIGHBOR_REPORT_ID, r.getTempId());
			    vals.put(KEY_REPORTS_NEIGHBOR_TYPE, n.getType());
			    vals.put(KEY_REPORTS_NEIGHBOR_CID, n.getCid());
			    vals.put(KEY_REPORTS_NEIGHBOR_LAC, n.getLac());
			    vals.put(KEY_REPORTS_NEIGHBOR_PSC, n.getPsc());
			    vals.put(KEY_REPORTS_NEIGHBOR_RSSI, n.getRssi());	
			    mDatabase.insert(DATABASE_TABLE_REPORTS_NEIGHBORCELLS, null, vals);
        	}
		        
        }
	}	
	
	public void saveComments(Report r) {	
        synchronized (this) {

        	// Comments already stored under their id are skipped, so a repeated save adds only
        	// unsent or new comments and never updates stored ones.
        	LinkedList<Comment> list = r.getComments();
        	// save comments
        	for (Comment c:list){
	        	ContentValues vals = new ContentValues();
			    vals.put(KEY_COMMENTS_REPORT_ID, r.getId());
			    vals.put(KEY_COMMENTS_ID, c.getId());
			    vals.put(KEY_COMMENTS_TIMESTAMP, c.getTimestamp());
			    vals.put(KEY_COMMENTS_TEXT, c.getText());
			    vals.put(KEY_COMMENTS_OWN, c.isOwn());
			    // A comment written by the user is stored as already seen ("no"); one from
			    // elsewhere starts as new ("yes").
			    vals.put(KEY_COMMENTS_ISNEW, c.isOwn()?"no":"yes");
			    vals.put(KEY_COMMENTS_READ, c.isRead()?1: 0);
			    
			    // Existence is checked by comment id alone, across every report.
			    Cursor stored = getCommentById(c.getId());
			    // Comments still carrying the not-sent id are always inserted, even when a row
			    // with that id already exists.
			    if (c.getId()==ConstantsApplication.ID_COMMENTS_NOT_SENT || stored.getCount()==0)
			    	mDatabase.insert(DATABASE_TABLE_COMMENTS, null, vals);
			    // Closed on every pass so no cursor stays open across loop iterations.
			    stored.close();
        	}
		        
        }
	}	
	
	
	/*
	 * UPDATE COMMENT
	 */
	
	public void updateComment(Comment c) {	
        synchronized (this) {
        	// isNew is written as a Boolean here, whereas saveComments writes the text "yes" or
        	// "no" into the same column.
        	ContentValues vals = new ContentValues();
        	vals.put(KEY_COMMENTS_ID, c.getId());
        	vals.put(KEY_COMMENTS_OWN, c.isOwn());
        	vals.put(KEY_COMMENTS_REPORT_ID, c.getReportId());
        	vals.put(KEY_COMMENTS_TIMESTAMP, c.getTimestamp());
        	vals.put(KEY_COMMENTS_TEXT, c.getText());
        	vals.put(KEY_COMMENTS_ISNEW, c.isNew());
				
	        // The row is the one with this comment's timestamp in its report.
	        mDatabase.update(DATABASE_TABLE_COMMENTS, vals, 
	        		KEY_COMMENTS_TIMESTAMP + "=? AND " + KEY_COMMENTS_REPORT_ID + "=?",
	        		new String[] { c.getTimestamp(), String.valueOf(c.getReportId()) });
		    		
        }          
    }
    
    /*
     * UPDATE COMMENTS TO OLD
     */
    
    public void updateCommentsToOld(int id) {
    	synchronized (this) {    		
	    	// Reads every comment of report id, then rewrites each one below; the sort order has
	    	// no effect on the outcome.
	    	Cursor result = mDatabase.query(DATABASE_TABLE_COMMENTS, new String[]{
						KEY_COMMENTS_ID,
						KEY_COMMENTS_REPORT_ID,
						KEY_COMMENTS_TEXT,						
						KEY_COMMENTS_TIMESTAMP,
						KEY_COMMENTS_OWN}, 
	    			KEY_COMMENTS_REPORT_ID + "= ? ",
	    			new String[] {Integer.toString(id)}, 
	    			null, 
	    			null, 
	    			KEY_COMMENTS_TIMESTAMP + " DESC");	       
	        if (result != null) {
	            while (result.moveToNext()) {
	            	ContentValues vals = new ContentValues();
	            	// The id is written back unchanged; only the isnew flag actually changes.
	            	vals.put(KEY_COMMENTS_ID, result.getInt(result.getColumnIndex(KEY_COMMENTS_ID)));
	        		// Each update matches this row's id within this report.
	        		vals.put(KEY_COMMENTS_ISNEW, "no");	        		
	        		// Each update matches one row by comment id and report id, so comments sharing
	        		// an id under another report are left alone.
	        		mDatabase.update(DATABASE_TABLE_COMMENTS, vals, 
	        		KEY_COMMENTS_ID + "=? AND " + KEY_COMMENTS_REPORT_ID + "=?",
	        		new String[] { result.getString(result.getColumnIndex(KEY_COMMENTS_ID)), Integer.toString(id) });
	            }
	            result.close();
	        }
    	}
    }
    
    /**
     * Counts rows by the read column (0 = unread), not by isnew, and only for the given report.
     */
    public int getNumberNewComments(int reportId) {
    	synchronized (this) {
	    	Cursor result = mDatabase.query(DATABASE_TABLE_COMMENTS, new String[]{
						KEY_COMMENTS_ID}, 
	    			KEY_COMMENTS_READ + "= 0 AND " + KEY_COMMENTS_REPORT_ID + " = ?" , 
	    			new String[] {String.valueOf(reportId)}, 
	    			null, 
	    			null, 
	    			null, 
	    			null);	        	        
	        // The projection is just _id because only the row count is used; the cursor is closed
	        // before returning.
	        int count = result.getCount();
	        result.close();
	        return count;
    	}
    }
    

	
	
	
	/*
	 ** NOTIFICATIONS 
	 */
	
	public void saveNotifications(Notification n) {
		synchronized (this) {
			// Always inserts; unlike saveIncidences there is no existence check on the
			// notification id.
			ContentValues vals = new ContentValues();
			vals.put(KEY_NOTIFICATIONS_ID,n.getId());
			vals.put(KEY_NOTIFICATIONS_DATETIME,n.getDatetime());
			vals.put(KEY_NOTIFICATIONS_TEXT,n.getText());
			// Every saved notification starts as "yes" regardless of the value held in n; read is
			// taken from n.
			vals.put(KEY_NOTIFICATIONS_ISNEW,"yes");
			vals.put(KEY_NOTIFICATIONS_READ,n.isRead()?1:0);
			vals.put(KEY_NOTIFICATIONS_TYPE,n.getType());			
			mDatabase.insert(DATABASE_TABLE_NOTIFICATIONS, null, vals);
		}
	}
	
	public int getNumberNewNotifications() {
		synchronized (this) {
			// Counts notifications with read = 0 across the whole table.
			Cursor result = mDatabase.query(DATABASE_TABLE_NOTIFICATIONS,
					new String[] { KEY_NOTIFICATIONS_ID }, KEY_NOTIFICATIONS_READ
							+ "= 0", null, null, null, null, null);
			int count = result.getCount();
			result.close();
			return count;
		}
	}
	
	/*
	 *  INCIDENCES
	 */
	
	private boolean incidenceExists(String code, String lang){
		Cursor query = mDatabase.query(DATABASE_TABLE_INCIDENCES, null,
				KEY_INCIDENCES_CODE + "= ? AND "+KEY_INCIDENCES_LANG+ "= ?", 
				new String[]{code, lang}, null, null, null);
		// true when at least one row has this code in this language.
		boolean exists = query.getCount() > 0;
		query.close();
		return exists;
	}
	
	/**
	 * Upserts each incidence by the pair of code and lang: an existing pair is overwritten with
	 * the new values, any other pair is inserted.
	 */
	public void saveIncidences(LinkedList<Incidence> l){    	
        synchronized (this) {         
	        for (Incidence i:l){	        	
	        	ContentValues vals = new ContentValues();	        	
	        	vals.put(KEY_INCIDENCES_CODE, i.getCode());
	        	vals.put(KEY_INCIDENCES_DESCRIPTION, i.getDescription());
	        	vals.put(KEY_INCIDENCES_ICON, i.getIcon());
	        	vals.put(KEY_INCIDENCES_LANG, i.getLang());
	        	vals.put(KEY_INCIDENCES_ORDER, i.getOrder());
	        	vals.put(KEY_INCIDENCES_TYPE, i.getType());
	        	
	        	if (incidenceExists(i.getCode(), i.getLang())){
	        		mDatabase.update(DATABASE_TABLE_INCIDENCES, vals, KEY_INCIDENCES_CODE + "= ? AND "+KEY_INCIDENCES_LANG+ "= ?", 
				        		new String[]{i.getCode(), i.getLang()});
	        	}else{
	        		mDatabase.insert(DATABASE_TABLE_INCIDENCES, null,vals);
	        	}
	        }
        }   
    }
	
	public Cursor getIncidencesByLang (String lang, String type){		
		synchronized (this) {
	        // Rows are filtered by language and type and sorted by order_value ascending; the
	        // caller must close the returned cursor.
	        Cursor result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
					KEY_INCIDENCES_CODE,
					KEY_INCIDENCES_DESCRIPTION,
					KEY_INCIDENCES_ICON,
					KEY_INCIDENCES_LANG,
					KEY_INCIDENCES_ORDER,
					KEY_INCIDENCES_TYPE}, 
				KEY_INCIDENCES_LANG + "=? and " + KEY_INCIDENCES_TYPE + "=?", new String[]{lang, type}, null, null, KEY_INCIDENCES_ORDER + " ASC");
	        
	        // Fallback: when the requested language has no rows of this type, the query is rerun
	        // with the default language. Example: lang "fr" with no rows of type T returns the
	        // default-language rows of type T, or an empty cursor if there are none there either.
	        if (result!=null && result.getCount()<=0){
	        	result.close();
	        	String defaultLang = ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE;
				result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
						KEY_INCIDENCES_CODE,
						KEY_INCIDENCES_DESCRIPTION,
						KEY_INCIDENCES_ICON,
						KEY_INCIDENCES_LANG,
						KEY_INCIDENCES_ORDER,
						KEY_INCIDENCES_TYPE}, 
					KEY_INCIDENCES_LANG + "=? and " + KEY_INCIDENCES_TYPE + "=?", new String[]{defaultLang, type}, null, null, KEY_INCIDENCES_ORDER + " ASC");
	        }
	        
	        return result;
		}
    }
	
	public Cursor getAllIncidencesByLang (String lang){		
		synchronized (this) {
	        // Unlike getIncidencesByLang this projection includes _id and keeps every type except
	        // the application type.
	        Cursor result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
					KEY_INCIDENCES_ID,
					KEY_INCIDENCES_CODE,
					KEY_INCIDENCES_DESCRIPTION,
					KEY_INCIDENCES_ICON,
					KEY_INCIDENCES_LANG,
					KEY_INCIDENCES_ORDER,
					KEY_INCIDENCES_TYPE}, 
				KEY_INCIDENCES_LANG + "= ? AND " +KEY_INCIDENCES_TYPE+ "!= ?",
				new String[]{lang, ConstantsApplication.INCIDENCE_TYPE_APP}, null, null, KEY_INCIDENCES_ORDER + " ASC");
	        
	        // Same fallback as getIncidencesByLang: an empty result for lang is replaced by the
	        // default-language query, with the same type exclusion.
	        if (result!=null && result.getCount()<=0){
	        	result.close();
	        	String defaultLang = ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE;
				result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
						KEY_INCIDENCES_ID,
						KEY_INCIDENCES_CODE,
						KEY_INCIDENCES_DESCRIPTION,
						KEY_INCIDENCES_ICON,
						KEY_INCIDENCES_LANG,
						KEY_INCIDENCES_ORDER,
						KEY_INCIDENCES_TYPE}, 
					KEY_INCIDENCES_LANG + "= ? AND " +KEY_INCIDENCES_TYPE+ "!= ?",
					new String[]{defaultLang, ConstantsApplication.INCIDENCE_TYPE_APP}, null, null, KEY_INCIDENCES_ORDER + " ASC");
	        }
	        
	        return result;
		}
    }
	
	public String getReportTypeNameByLang (String lang, String type){		
		synchronized (this) {
	        // The type argument is matched against the code column, not the type column.
	        Cursor result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
					KEY_INCIDENCES_CODE,
					KEY_INCIDENCES_DESCRIPTION,
					KEY_INCIDENCES_ICON,
					KEY_INCIDENCES_LANG,
					KEY_INCIDENCES_ORDER,
					KEY_INCIDENCES_TYPE}, KEY_INCIDENCES_LANG + "=? and " + KEY_INCIDENCES_CODE + "=?", new String[]{lang, type}, null, null, null);	 
	        String res = null;
	        if (result!=null){
	        	if(result.moveToNext()){
					// Index 1 is the description, the second column of the projection.
					res = result.getString(1);
				}else{
					result.close();
					String defaultLang = ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE;
					// Nothing found in lang, so the same code is looked up in the default
					// language.
					result = mDatabase.query(DATABASE_TABLE_INCIDENCES,new String[]{
							KEY_INCIDENCES_CODE,
							KEY_INCIDENCES_DESCRIPTION,
							KEY_INCIDENCES_ICON,
							KEY_INCIDENCES_LANG,
							KEY_INCIDENCES_ORDER,
							KEY_INCIDENCES_TYPE}, KEY_INCIDENCES_LANG + "=? and " + KEY_INCIDENCES_CODE + "=?", new String[]{defaultLang, type}, null, null, null);	 

					if (result!=null && result.moveToNext()){
						res = result.getString(1);			
					}
				}
				// Closes whichever cursor is current; returns null when neither language has the
				// code.
				if (result!=null)
					result.close();
	        }	        	        
	        return res;
		}
    }
	
	/*
	 ** RESOURCES 
	 */
	
	public void saveResources(LinkedList<Resource> l){    	
        synchronized (this) {         
	        // Each resource is inserted as a new row with no existence check.
	        for (Resource r:l){	        	
	        	ContentValues vals = new ContentValues();	        	
	        	vals.put(KEY_RESOURCES_CODE, r.getCode());
			    vals.put(KEY_RESOURCES_DESCRIPTION, r.getDescription());			    
			    vals.put(KEY_RESOURCES_LANG, r.getLang());			    
			    mDatabase.insert(DATABASE_TABLE_RESOURCES, null,vals);  
	        }
        }   
    }
	
	public String getResourcesByLang (String lang, String code){
		// The code itself is the result when neither language has a description, e.g. an unknown
		// code "X" returns "X".
		String des = code;
		synchronized (this) {
	        Cursor result = mDatabase.query(DATABASE_TABLE_RESOURCES,new String[]{KEY_RESOURCES_DESCRIPTION}, 
				KEY_RESOURCES_LANG + "=? and " + KEY_RESOURCES_CODE + "=?", new String[]{lang, code}, null, null, null);	 
	        if (result!=null){
				// The first matching row supplies the description, then the cursor is closed.
				if (result.moveToNext()){
					des = result.getString(0);
					result.close();
				}else{
					result.close();
					// Falls back to the default language with the same code before giving up.
					String defaultLang = ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE;
					result = mDatabase.query(DATABASE_TABLE_RESOURCES,new String[]{KEY_RESOURCES_DESCRIPTION}, 
							KEY_RESOURCES_LANG + "=? and " + KEY_RESOURCES_CODE + "=?", new String[]{defaultLang, code}, null, null, null);	 
					if (result!=null && result.moveToNext()){
						des = result.getString(0);
						result.close();
					}else{
						result.close();
					}
				}
	        }	        	        
	        return des;
		}
    }
	

	
	public Cursor getReportsById(int id){
		
		synchronized (this) {
	         
			// Returns the row with this _id, including network and station columns that
			// getReportById omits; the caller closes the cursor.
			return mDatabase.query(DATABASE_TABLE_REPORTS,new String[]{
					KEY_REPORTS_ID,
					KEY_REPORTS_STATUS,
					KEY_REPORTS_DATETIME,
					KEY_REPORTS_CODE,
					KEY_REPORTS_HORIZONTAL_ACCURACY,
					KEY_REPORTS_LATITUDE,
					KEY_REPORTS_LONGITUDE,
					KEY_REPORTS_LOCATION,
					KEY_REPORTS_CID,
					KEY_REPORTS_LAC,
					KEY_REPORTS_PHONE_TYPE,
					KEY_REPORTS_NETWORK_TYPE,
					KEY_REPORTS_NETWORK_ID,
					KEY_REPORTS_STATION_ID,
					KEY_REPORTS_STATION_LAT,
					KEY_REPORTS_STATION_LON,
					KEY_REPORTS_SYSTEM_ID,
					KEY_REPORTS_TEMP_ID
					},KEY_REPORTS_ID + "= ?", new String[]{String.valueOf(id)}, null, null, KEY_REPORTS_DATETIME + " DESC");
	        
		}        	        

    }
	
	/**
	 * The WHERE clause comes from ReportHelper and takes no bound arguments; a non-null since (a
	 * timestamp) adds "datetime >= ?" with it. A limit of 0 means no limit; a limit of 20 gives the
	 * ordering "datetime DESC LIMIT 20".
	 */
	public Cursor getReportsByStatusAndCode(String code, int status, int limit, boolean isPremium,
			String since) {

		// The where clause and arguments are built before the lock, so only the query itself is
		// serialized.
		String where = ReportHelper.buildWhere(code, status,isPremium);
		String[] args = null;
		if (since != null) {
			where += " AND " + KEY_REPORTS_DATETIME + " >= ?";
			args = new String[] { since };
		}

		synchronized (this) {

			// Universal status and customer id are in this projection, which the single-report
			// lookups do not return.
			return mDatabase.query(DATABASE_TABLE_REPORTS, new String[] {
					KEY_REPORTS_ID, KEY_REPORTS_STATUS, KEY_REPORTS_DATETIME,
					KEY_REPORTS_CODE, KEY_REPORTS_HORIZONTAL_ACCURACY,
					KEY_REPORTS_LATITUDE, KEY_REPORTS_LONGITUDE,
					KEY_REPORTS_LOCATION, KEY_REPORTS_USTATUS,
					KEY_REPORTS_TEMP_ID,KEY_REPORTS_ID_CUSTOMER }, where, args, null, null, KEY_REPORTS_DATETIME + " DESC " + (limit==0?"":"LIMIT " + limit));
		}

	}
	
	public Cursor getAllCommentsById(int id){
		synchronized (this) {
		// Filters on the comment's own _id, not on report_id, so it returns the rows with this
		// comment id, newest timestamp first.
		return mDatabase.query(DATABASE_TABLE_COMMENTS, new String[]{
					KEY_COMMENTS_ID,
					KEY_COMMENTS_REPORT_ID,
					KEY_COMMENTS_TEXT,					
					KEY_COMMENTS_TIMESTAMP,
					KEY_COMMENTS_OWN,				
					}, KEY_COMMENTS_ID + "= ? ",
				new String[] { Integer.toString(id) }, null, null,
				KEY_COMMENTS_TIMESTAMP + " DESC");
		}
	}
	
	/**
	 * Returns a new list, empty when the report has no comments; only id, text, timestamp and own
	 * are copied into each Comment.
	 */
	public LinkedList<Comment> getCommentsListById(int reportId){
		LinkedList<Comment> list = new LinkedList<Comment>();
		synchronized (this) {
			// Filtered by report_id and sorted newest first, so the list starts with the latest
			// comment.
			Cursor result= mDatabase.query(DATABASE_TABLE_COMMENTS, new String[]{
						KEY_COMMENTS_ID,
						KEY_COMMENTS_REPORT_ID,
						KEY_COMMENTS_TEXT,						
						KEY_COMMENTS_TIMESTAMP,
						KEY_COMMENTS_OWN}, 
	    			KEY_COMMENTS_REPORT_ID + "= ? ",
	    			new String[] {Integer.toString(reportId)},
	    			null,
	    			null, 
	    			KEY_COMMENTS_TIMESTAMP + " DESC");
	       
	        if (result != null) {
	            while (result.moveToNext()) {
	            	Comment c = new Comment();
	            	c.setId(result.getInt(result.getColumnIndex(KEY_COMMENTS_ID)));
	        		c.setText(result.getString(result.getColumnIndex(KEY_COMMENTS_TEXT)));
	        		c.setTimestamp(result.getString(result.getColumnIndex(KEY_COMMENTS_TIMESTAMP)));
	        		// "own" is stored as 1/0
	        		c.setOwn(result.getInt(result.getColumnIndex(KEY_COMMENTS_OWN)) != 0);
	        		list.add(c);
	            }
	            result.close();
	        }		}
		return list;
	}
	
	public Cursor getCommentById(int id){
		synchronized (this) {
		// Used by saveComments as its existence check; unordered, and the caller must close it.
		return mDatabase.query(DATABASE_TABLE_COMMENTS, new String[]{
					KEY_COMMENTS_ID,
					KEY_COMMENTS_REPORT_ID,
					KEY_COMMENTS_TEXT,					
					KEY_COMMENTS_TIMESTAMP,
					KEY_COMMENTS_OWN,				
					},
				KEY_COMMENTS_ID + "= ? ",
				new String[] { Integer.toString(id) }, null, null, null);
		}
	}
	
	public Cursor getReportById(int id){
		
		synchronized (this) {
	        // A shorter projection than getReportsById: no cell, network or station columns, and
	        // no ordering.
	        return mDatabase.query(DATABASE_TABLE_REPORTS,new String[]{
					KEY_REPORTS_ID,
					KEY_REPORTS_STATUS,
					KEY_REPORTS_DATETIME,
					KEY_REPORTS_CODE,
					KEY_REPORTS_HORIZONTAL_ACCURACY,
					KEY_REPORTS_LATITUDE,
					KEY_REPORTS_LONGITUDE,
					KEY_REPORTS_TEMP_ID,
					KEY_REPORTS_LOCATION}, KEY_REPORTS_ID + "=?", new String[]{Integer.toString(id)}, null, null, null);
		}
    }
	
	public int getReportsStatusCount(String code, int status, boolean isVIPInstance){
		int count = 0;
		
		synchronized (this) {
			
			// Placeholders are added in the same order as args: code first when given, then
			// status.
			String where ="";
			String[] args;
			if (code!=null) {
				where = "code = ? ";
				// Example: code "A", status 3 and isVIPInstance false give "code = ?  AND
				// universal_status= ?" with args {"A","3"}.
				args = new String[]{code, String.valueOf(status)};
			} else {
				// With no code, the clause holds only the status comparison and args holds one
				// value.
				args = new String[]{String.valueOf(status)};
			}
			if (where.length()>0)
				where+=" AND ";
			// Instances flagged VIP compare the status column; all others compare
			// universal_status.
			if (isVIPInstance)
				where+= KEY_REPORTS_STATUS + "= ?";
			else
				where+= KEY_REPORTS_USTATUS + "= ?";
			
			Cursor result = mDatabase.query(DATABASE_TABLE_REPORTS,new String[]{
					KEY_REPORTS_ID,
					KEY_REPORTS_STATUS,
					KEY_REPORTS_DATETIME,
					KEY_REPORTS_CODE,
					KEY_REPORTS_HORIZONTAL_ACCURACY,
					KEY_REPORTS_LATITUDE,
					KEY_REPORTS_LONGITUDE,
					KEY_REPORTS_LOCATION}, 
				where, args, null, null, KEY_REPORTS_DATETIME + " DESC");
	        if (result!=null){
	        	// Only the row count is used; the result stays 0 when the cursor is null.
	        	count = result.getCount();
	        	result.close();
	        }
	        
	        
	        return count;
		}
    }
	
	
}
