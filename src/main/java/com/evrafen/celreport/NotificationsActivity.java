/*
 * Shows the stored notifications in a list, through one inner list fragment that reads them from
 * the notifications content provider with two loaders. One loader counts Twitter rows (type 2)
 * only to decide whether the Twitter/back-office filter bar is shown. The other fills the list,
 * and loadNotification rebuilds it whenever the filter checkboxes change, on resume, or when a
 * content observer sees the notifications URI change. When the activity was opened from a
 * notification, the fragment first authenticates and fetches notifications from the server in a
 * background task, then reloads the list. Deleting one or all notifications is handed to
 * SyncService as an intent carrying the target URI.
 */
package com.evrafen.celreport;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.providers.ReportContract;
import com.evrafen.celreport.service.SyncService;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import pt.vodafone.netreport.R;

// Activity container for NotifcationsFragment
public class NotificationsActivity extends FragmentActivity {
	/**
	 * Set in onCreate when the launching intent has a "notification" extra. The fragment reads it
	 * to choose a server refresh over a local load, and onBackPressed reads it to pick where back
	 * leads.
	 */
	private boolean mStartedByNotification = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The fragment is an inner class that the fragment manager cannot instantiate, so its saved
		// state is not handed on and a new fragment is added on every creation.
		super.onCreate(null);
		setContentView(R.layout.notification);
		
		Fragment notification = new NotifcationsFragment();
		getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, notification).commit();
		
		// The fragment transaction above is only scheduled by commit, so this flag is already set
		// when the fragment's onActivityCreated reads it. Only the key's presence counts, not its
		// value.
		if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("notification"))
			mStartedByNotification = true;
	}
	
	@Override
	public void onBackPressed() {
		// When opened from a notification, back starts the main activity with CLEAR_TOP, so an
		// instance already in the task is brought forward with the activities above it cleared.
		// Otherwise back just finishes.
		if(mStartedByNotification){
			Intent intent = new Intent(this,ActivityCelreport.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}


	/**
	 * Non-static inner class, so it can read mStartedByNotification and call the activity's
	 * startService, onBackPressed and getApplicationContext directly.
	 */
	class NotifcationsFragment extends ListFragment implements
			LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemLongClickListener {

		/**
		 * Loader ids. restartLoader with the same id replaces that id's earlier query.
		 */
		private static final int LOADER_TWITTER_COUNT = 1;
		private static final int LOADER_NOTIFICATIONS = 2;

		private View mNotificationFilters;
		private CheckBox mTwitterCheckBox;
		private CheckBox mBackofficeCheckBox;
		private CursorAdapter mCursorAdapter;
		private ApplicationCelreport mAppContext;
		private JsonManager mJsonManager;
		/**
		 * Latest list cursor from the notifications loader. It is null until the first load
		 * finishes, so the adapter starts empty.
		 */
		private Cursor mCursor;
		private ProgressBar mProgressBar;

		private View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.header_title:
					onBackPressed();
					break;

				// The service gets the whole collection URI here, whereas onItemLongClick sends a
				// single row's URI with the same action.
				case R.id.header_clear_notifications:
					Intent intent = new Intent(getApplicationContext(),
							SyncService.class);
					intent.setData(ReportContract.Notifications.CONTENT_URI);
					intent.setAction(SyncService.ACTION_DELETE_NOTIFICATION);
					startService(intent);
				}

			}
		};
		/**
		 * Keeps the two filter checkboxes mutually exclusive. Checking one silently unchecks the
		 * other, and the listener is removed during setChecked so that change does not re-enter
		 * this method and start a second load. Example: back office is checked and the user checks
		 * Twitter, so back office is cleared and loadNotification(true, false) runs, giving the
		 * selection type= 2. Unchecking the only checked box gives loadNotification(false, false),
		 * which onCreateLoader treats as no type filter, so all types show.
		 */
		private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				boolean backOffice, twiiter;
				backOffice = twiiter = false;

				switch (buttonView.getId()) {
				case R.id.notification_twitter:
					if (mBackofficeCheckBox.isChecked()) {
						mBackofficeCheckBox.setOnCheckedChangeListener(null);
						mBackofficeCheckBox.setChecked(false);
						mBackofficeCheckBox.setOnCheckedChangeListener(this);
					}
					twiiter = isChecked;
					break;

				case R.id.notification_bo:
					if (mTwitterCheckBox.isChecked()) {
						mTwitterCheckBox.setOnCheckedChangeListener(null);
						mTwitterCheckBox.setChecked(false);
						mTwitterCheckBox.setOnCheckedChangeListener(this);
					}

					backOffice = isChecked;
					break;
				}

				loadNotification(twiiter, backOffice);
			}

		};

		/**
		 * The Handler is created on the main thread, so onChange runs there and reruns the
		 * existing notifications loader with its last arguments. The getActivity check skips calls
		 * arriving after detach, and a null loader means no list query has started yet.
		 */
		private ContentObserver mContentObserver = new ContentObserver(
				new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				if (getActivity() != null) {
					Loader<Cursor> loader = getLoaderManager().getLoader(
							LOADER_NOTIFICATIONS);
					if (loader != null)
						loader.forceLoad();
				}
			}
		};

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mJsonManager = new JsonManager();
			mAppContext = ((ApplicationCelreport) getApplication());
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflated with no parent; the fragment manager attaches the returned view to
			// android.R.id.content.
			View rootView = inflater.inflate(R.layout.notification, null);
			mNotificationFilters = rootView
					.findViewById(R.id.notification_filters);
			mProgressBar = ((ProgressBar) rootView.findViewById(R.id.progress));

			Button clearNotifications = (Button) rootView
					.findViewById(R.id.header_clear_notifications);
			View logo = rootView.findViewById(R.id.header_title);

			clearNotifications.setOnClickListener(mOnClickListener);
			logo.setOnClickListener(mOnClickListener);

			// Fetch checkbox labels
			DatabaseManager databaseManager = ApplicationCelreport
					.getDatabaseManager();
			// Checkbox labels come from the localized resource table for the current locale rather
			// than from string resources.
			String boFilterLabel = databaseManager.getResourcesByLang(
					ApplicationCelreport.getLocale(),
					ConstantsApplication.RESOURCE_BO_FILTER);
			mBackofficeCheckBox = ((CheckBox) rootView
					.findViewById(R.id.notification_bo));
			mBackofficeCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mBackofficeCheckBox.setText(boFilterLabel);
			
			String twitterFilterLabel = databaseManager.getResourcesByLang(
					ApplicationCelreport.getLocale(),
					ConstantsApplication.RESOURCE_TWITTER_FILTER);
			mTwitterCheckBox = ((CheckBox) rootView
					.findViewById(R.id.notification_twitter));
			mTwitterCheckBox.setOnCheckedChangeListener(mOnCheckedChangeListener);
			mTwitterCheckBox.setText(twitterFilterLabel);
			
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// mCursor is still null here; the list fills once the notifications loader delivers in
			// onLoadFinished.
			mCursorAdapter = new NotificationAdapter(getActivity(), mCursor);
			setListAdapter(mCursorAdapter);
			getListView().setOnItemLongClickListener(this);
			// The Twitter count loader runs however the activity was opened; its result only
			// toggles the filter bar.
			getLoaderManager().restartLoader(LOADER_TWITTER_COUNT, null, this);

			// onResume follows and restarts the same loader with the current checkbox states,
			// replacing the query started here.
			if (!mStartedByNotification) {
				// Load all notifications from the local data, without
				// refreshing from the server
				loadNotification(true, true);

			} else {
				// Fetch the latest notifications from the server
				new HttpAsyncTask().execute();
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					NotificationsActivity.this);
			final String notificationId;
			// id is the row's _id supplied by the cursor adapter. It is kept as a final String
			// because the dialog's onClick declares its own id parameter that hides this one.
			notificationId = String.valueOf(id);
			String textMessage;

			DatabaseManager databaseManager = ApplicationCelreport
					.getDatabaseManager();
			textMessage = databaseManager.getResourcesByLang(
					ApplicationCelreport.getLocale(),
					ConstantsApplication.LBL_DELETE_NOTIFICATION);

			// The dialog is not cancelable, so it closes only through yes or no, and only yes
			// sends the delete intent.
			builder.setMessage(textMessage)
					.setCancelable(false)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											getApplicationContext(),
											SyncService.class);
									intent.setData(ReportContract.Notifications
											.buildNotificationUri(notificationId));
									intent.setAction(SyncService.ACTION_DELETE_NOTIFICATION);
									startService(intent);
								}
							}).setNegativeButton(android.R.string.no, null);
			AlertDialog alert = builder.create();
			alert.show();
			return true;
		}

		@Override
		public void onResume() {
			super.onResume();
			// Reapplies the current checkbox filter each time the fragment returns to the
			// foreground. Because onCreateLoader reads the preferences on every restart, changes
			// to the time and count filters are picked up.
			loadNotification(mTwitterCheckBox.isChecked(),
					mBackofficeCheckBox.isChecked());
			// notifyForDescendants is true, so changes to single-notification URIs under the
			// collection URI also trigger a reload. The observer is removed in onPause, so changes
			// made while paused are seen only through the reload above.
			getContentResolver().registerContentObserver(
					ReportContract.Notifications.CONTENT_URI, true, mContentObserver);
		}

		@Override
		public void onPause() {
			super.onPause();
			getContentResolver().unregisterContentObserver(mContentObserver);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Uri notificationUri = ReportContract.Notifications
					.buildNotificationUri(String.valueOf(id));

			// Opens the detail screen with the clicked row's URI, built from its _id.
			Intent i = new Intent(getBaseContext(), NotificationDetail.class);
			i.setData(notificationUri);
			startActivity(i);
		}

		@Override
		public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
			CursorLoader loader = null;
			// The projection is _id only, since onLoadFinished uses just the row count.
			if (loaderId == LOADER_TWITTER_COUNT) {
				loader = new CursorLoader(getBaseContext(),
						ReportContract.Notifications.CONTENT_URI, new String[] { BaseColumns._ID },
						"type"
								+ "= " + 2 /* Twitter */, null, null);
			} else {
				SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				String filter = null;

				// Only loadNotification supplies this bundle; the count loader passes null but
				// takes the other branch.
				boolean twitter = bundle.getBoolean("twitter");
				boolean backOffice = bundle.getBoolean("backOffice");

				// Both flags true, or both false, leave filter null, so every type is listed.
				if (twitter && !backOffice) {
					// Twitter only
					filter = "type"
							+ "= " + 2;
				} else if (!twitter && backOffice) {
					// Back office only
					filter = "type"
							+ "= " + 1;
				}

				// Row limit kept as text and appended to the sort order; "ALL" adds no limit.
				String notFilter = sharedPrefs.getString("not_number_filter",
						"ALL");

				// The time filter keeps the rows from the start of its period on; "ALL" keeps all.
				String since = TimeUtils.getTimestampFromTimeFilter(sharedPrefs
						.getString("not_time_filter", "ALL"));
				String[] args = null;
				// Example: Twitter only plus a time filter gives the selection "type= 2 AND
				// datetime >= ?" with args {since}. With no type filter the selection is just
				// "datetime >= ?".
				if (since != null) {
					filter = (filter == null ? "" : filter + " AND ") + "datetime" + " >= ?";
					args = new String[] { since };
				}

				// Sort order example: notFilter "20" gives "datetime DESC LIMIT 20", and "ALL"
				// gives "datetime DESC ". The projection order must match the indices in
				// NotificationsQuery.
				loader = new CursorLoader(
						getBaseContext(),
						ReportContract.Notifications.CONTENT_URI,
						new String[] { BaseColumns._ID,
								"datetime",
								"text",
								"read",
								"type" },
						filter, args,
						"datetime" + " DESC "
								+ (notFilter.equalsIgnoreCase("ALL") ? ""
										: "LIMIT " + notFilter));
			}
			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (getActivity() != null) {
				// A Twitter row count above zero shows the filter bar, and zero hides it.
				if (loader.getId() == LOADER_TWITTER_COUNT) {
					int numberOfTwitter = cursor.getCount();
					if (numberOfTwitter > 0) {
						mNotificationFilters.setVisibility(View.VISIBLE);
					} else {
						mNotificationFilters.setVisibility(View.GONE);
					}
				} else {
					// swapCursor returns the old cursor without closing it; the loader closes the
					// cursors it delivered.
					mCursor = cursor;
					mCursorAdapter.swapCursor(mCursor);
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> arg0) {

		}

		/**
		 * The flags travel in a Bundle, and restartLoader discards any running or finished query
		 * for this id and builds a new one in onCreateLoader.
		 */
		private void loadNotification(boolean twitter, boolean backOffice) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("twitter", twitter);
			bundle.putBoolean("backOffice", backOffice);
			getLoaderManager().restartLoader(LOADER_NOTIFICATIONS, bundle, this);
		}

		/**
		 * Runs the network calls off the main thread. It returns any caught IOException or
		 * ErrorException instead of throwing, so onPostExecute can report it on the main thread.
		 */
		private class HttpAsyncTask extends AsyncTask<Void, Void, Exception> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				mProgressBar.setVisibility(View.VISIBLE);
			}

			@Override
			protected Exception doInBackground(Void... params) {
				Exception exception = null;
				try {

					// Mobile number from default preferences; it is null if never saved, and it is
					// passed on as is.
					String mobileNumber = PreferenceManager
							.getDefaultSharedPreferences(mAppContext)
							.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);

					// Authenticate the user before refreshing notifications
					mJsonManager.getAuthentication(mAppContext, mobileNumber);
					// Get notifications
					mJsonManager.getNotifications(mAppContext);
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
				mProgressBar.setVisibility(View.GONE);
				// After back the fragment is detached, and there is no screen left to update.
				if (getActivity() == null)
					return;
				// An ErrorException shows its description in an error dialog.
				if (exception != null) {
					if (exception instanceof ErrorException) {
						UiUtils.showDialogWithError(
								NotificationsActivity.this,
								((ErrorException) exception).getDescription(),
								null);
					} else if (exception instanceof TimeoutException) {
						UiUtils.showDialogWithError(
								NotificationsActivity.this,
								exception.getMessage(), null);
					} 
				} else {
					// Both flags true means no type filter, so the fresh list shows every type
					// whatever the checkboxes show.
					loadNotification(true, true);
				}

			}

		}

		/**
		 * Binds one notification row per list item, reading columns by the positions in
		 * NotificationsQuery.
		 */
		public class NotificationAdapter extends ResourceCursorAdapter {

			public NotificationAdapter(Context context, Cursor cursor) {

				super(context, R.layout.notification_list_item, cursor, 0);
			}

			public void bindView(View view, Context context, Cursor cursor) {

				TextView notifyDesc = (TextView) view
						.findViewById(R.id.notification_description);
				TextView notifyDate = (TextView) view
						.findViewById(R.id.notification_date);
				LinearLayout notifyContainer = (LinearLayout) view
						.findViewById(R.id.notification_main_container);

				View twitterIcon = view
						.findViewById(R.id.notification_twitter_msg);

				// A read value of 1 means already read; any other value, 0 included, gets the
				// highlighted background for new notifications.
				boolean isRead = cursor
						.getInt(NotificationsQuery.READ) == 1 ? true : false;
				boolean isTwitter = cursor
						.getInt(NotificationsQuery.TYPE) == 2 ? true : false;

				// Background and icon visibility are set in both branches because list rows are
				// reused for other notifications.
				if (isRead) {
					notifyContainer
							.setBackgroundResource(R.color.notification_bg_color);
				} else {
					notifyContainer
							.setBackgroundResource(R.color.notification_bg_color_new);
				}

				String notificationText = cursor
						.getString(NotificationsQuery.TEXT);
				// Twitter texts (type 2) are parsed as HTML; other types show the raw text.
				if (isTwitter) {
					notifyDesc
							.setText(Html.fromHtml(notificationText));
					twitterIcon.setVisibility(View.VISIBLE);
				} else {
					notifyDesc.setText(notificationText);
					twitterIcon.setVisibility(View.GONE);
				}
				notifyDate.setText(TimeUtils.getTimeFromTimestamp(cursor
						.getString(NotificationsQuery.DATE)));

			}
		}

		/**
		 * Column positions in the list projection of onCreateLoader: _id 0, datetime 1, text 2,
		 * read 3, type 4. Changing one means changing the other.
		 */
		private class NotificationsQuery {
			public static final int DATE = 1;
			public static final int TEXT = 2;
			public static final int READ = 3;
			public static final int TYPE = 4;
		}

	}

}
