/*
 * Lists the report types for the current locale and opens ActivityReportsList for the one the user
 * taps. onCreate starts a background task that loads the types into mCursor while a progress
 * dialog shows. When it finishes, the task wraps that cursor in an adapter and attaches the click
 * listener, so taps only arrive once the cursor exists. Location updates run only while the screen
 * is in the foreground, and the cursor is closed when the activity is destroyed.
 */
package com.evrafen.celreport;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evrafen.celreport.database.DatabaseManager;

import pt.vodafone.netreport.R;

public class ActivityReportsTypeList extends ListActivity {
	
	Context       mContext;
	ProgressDialog dialog;
	Adapter mAdapter;
	Cursor mCursor;
    private DatabaseManager mDatabaseManager;
    private String mLocale;
	
	//Listener
	public AdapterView.OnItemClickListener elementClickListener = new AdapterView.OnItemClickListener() {

			// The adapter is built from this same cursor, so a list position is also a cursor row.
			// Moving the shared cursor there lets the row's columns be read directly.
			public void onItemClick(AdapterView<?> adapter, View view,
					int position, long id) {
				
				Intent intent = new Intent(ActivityReportsTypeList.this, ActivityReportsList.class);
				
				mCursor.moveToPosition(position);
				
				int codeColIndex = mCursor.getColumnIndex("code");
				int code = mCursor.getInt(codeColIndex);
				
				int filterColIndex = mCursor.getColumnIndex("description");
				String filter = mCursor.getString(filterColIndex);
				
				// The description is sent under the key "filter", so the next screen gets the pair
				// "code" and "filter".
				intent.putExtra("code", code);
				intent.putExtra("filter", filter);
				startActivity(intent);
			}
		};

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reports_type_list);
		
		mContext = getApplicationContext();
        mDatabaseManager = ApplicationCelreport.getDatabaseManager();
        mLocale = ApplicationCelreport.getLocale();
		
		new GetReportTypeTask().execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationManagerApp.getInstance().requestLocationUpdates(ActivityReportsTypeList.this);
	}
	
	private class GetReportTypeTask extends AsyncTask<Void, Void, Void> {

	    @Override
	    protected void onPreExecute() {
	    	dialog = new ProgressDialog(ActivityReportsTypeList.this);
			dialog.setMessage(ActivityReportsTypeList.this.getString(R.string.loading));
			dialog.show();
	        super.onPreExecute();
	    }

	    @Override
	    protected Void doInBackground(Void... arg0) {
	    	
	    	// The query runs off the UI thread. Its cursor goes into the field so the click
	    	// listener and onDestroy can reach it later.
	    	mCursor = mDatabaseManager.getAllIncidencesByLang(mLocale);
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(Void result) {
	    	dialog.dismiss();
	        // Set up our adapter
	    	ListView listView = ActivityReportsTypeList.this.getListView();
			// mContext is the application context taken in onCreate, not this activity.
			mAdapter = new AdapterReportsTypeList(mContext, mCursor);
			listView.setAdapter((ListAdapter) mAdapter);
			listView.setOnItemClickListener(elementClickListener);
	    }
	}
	
	
	/**
	 * A tap on the header title goes back to ActivityCelreport. FLAG_ACTIVITY_CLEAR_TOP drops any
	 * activities above an existing instance of it.
	 */
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.header_title:
			Intent intent = new Intent(ActivityReportsTypeList.this, ActivityCelreport.class);
			//clear top stack
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	
    @Override
    protected void onPause() {
    	// Releases the location listeners requested in onResume when the screen leaves the
    	// foreground.
    	LocationManagerApp.getInstance().unregisterListeners();
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The cursor is still null if the activity is destroyed before the task has stored one.
    	if (mCursor != null)
    		mCursor.close();
    }
	
}
