/*
 * Lists usage statistics as label/value pairs. onCreate starts a background fetch through
 * JsonManager.getUsageStats. When it ends, whether or not it failed, bindStats reads nine counters
 * from default shared preferences and pairs them with localized labels from the resource table. It
 * shows them through a MatrixCursor and a two-line SimpleCursorAdapter. Users without advanced
 * permission see two rows, reports sent and notifications received; advanced permission adds seven
 * more.
 */
package com.evrafen.celreport;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.SimpleCursorAdapter;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;

import java.io.IOException;

public class UsageStatsActivity extends ListActivity {

	private String mLocale;
	private JsonManager mJsonManager;
	private DatabaseManager mDatabaseManager;
	private String mPermission;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationCelreport appContext = (ApplicationCelreport) getApplicationContext();
		mLocale = ApplicationCelreport.getLocale();
		mJsonManager = new JsonManager();
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mPermission = appContext.getPermissions();
		
		// The list has no adapter until the task's onPostExecute calls bindStats.
		new HttpAsyncTask().execute();
	}

	private void bindStats() {

		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// An in-memory cursor is enough because the rows are built here. The cursor adapter needs
		// an _id column, and every row fills it with 1.
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"_id",
				"name",
				"value" });

		// -1 is shown for any counter whose key was never stored, which tells a missing value
		// apart from a real zero.
		int reportSent = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORTS_SENT, -1);
		int reportNoComments = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORT_NO_COMMENTS, -1);
		int reportWithComments = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORT_WITH_COMMENTS, -1);
		int reportNotifications = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_NOTIFICATIONS_RECEIVED, -1);
		int reportCommentsSent = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_COMMENTS_SENT, -1);
		int reportCommentsReceived = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_COMMENTS_RECEIVED, -1);

		int reportOpen = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORTS_OPEN, -1);
		int reportClosed = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORTS_CLOSED, -1);
		int reportInProgress = sharedPrefs.getInt(
				ConstantsSharedPrefs.KEY_REPORTS_IN_PROGRESS, -1);
		
		String reportsOpenLabel = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_REPORTS_OPEN);
		String reportsClosedLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_REPORTS_CLOSED);
		String reportsInProgressLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_REPORTS_PROGRESS);

		String reportsSentLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_REPORTS_SENT);
		String reportNoCommentsLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_REPORTS_NO_COMMENTS);
		String reportWithCommentsLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_REPORTS_WITH_COMMENTS);
		String notificationsLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_NOTIFICATIONS_RECEIVED);
		String commentsSentLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_COMMENTS_SENT);
		String commentsReceivedLabel = mDatabaseManager.getResourcesByLang(
				mLocale,
				ConstantsApplication.LBL_COMMENTS_RECEIVED);

		cursor.addRow(new Object[] { 1, reportsSentLabel, reportSent });
		cursor.addRow(new Object[] { 1, notificationsLabel, reportNotifications });
		
		// Compared ignoring case against the advanced permission constant; any other value keeps
		// the list to the two rows above.
		if (mPermission.equalsIgnoreCase(ConstantsApplication.PERMISSIONS_ADVANCED)) {
			cursor.addRow(new Object[] { 1, reportsOpenLabel, reportOpen });
			cursor.addRow(new Object[] { 1, reportsClosedLabel, reportClosed });
			cursor.addRow(new Object[] { 1, reportsInProgressLabel, reportInProgress });
			cursor.addRow(new Object[] { 1, commentsSentLabel, reportCommentsSent });
			cursor.addRow(new Object[] { 1, commentsReceivedLabel, reportCommentsReceived });
			cursor.addRow(new Object[] { 1, reportNoCommentsLabel, reportNoComments });
			cursor.addRow(new Object[] { 1, reportWithCommentsLabel, reportWithComments });
		}
					

		// name goes to the first text line and value to the second; the adapter shows the integer
		// values as text.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_list_item_2, cursor,
				new String[] { "name",
						"value" },
				new int[] { android.R.id.text1, android.R.id.text2 }, 0);

		setListAdapter(adapter);
	}

	/**
	 * The fetch runs off the main thread. Exceptions are caught, printed and returned, but
	 * onPostExecute does not show them to the user.
	 */
	private class HttpAsyncTask extends AsyncTask<Void, Void, Exception> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Exception doInBackground(Void... params) {
			Exception exception = null;
			try {
				ApplicationCelreport appContext = (ApplicationCelreport) getApplicationContext();
				mJsonManager.getUsageStats(appContext);

			} catch (IOException e) {
				exception = e;
				e.printStackTrace();
			} catch (ErrorException e) {
				exception = e;
				e.printStackTrace();
			}
			
			return exception;
		}
		@Override
		protected void onPostExecute(Exception exception) {
			super.onPostExecute(exception);
			// Binding runs after both success and failure, so after a failed fetch the list shows
			// whatever counters the preferences already hold, or -1.
			bindStats();
		}

	}

}
