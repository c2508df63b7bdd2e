/*
 * Shows one notification, named by the content URI in the launching intent, and marks it as read.
 * The row is loaded with an asynchronous query; onQueryComplete fills the text and date and, if
 * the row was unread, starts an update whose completion then calls SyncService.sendReadState. The
 * read state is therefore only sent after the local row has been updated.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evrafen.celreport.service.SyncService;
import com.evrafen.celreport.utils.NotifyingAsyncQueryHandler;
import com.evrafen.celreport.utils.TimeUtils;

import pt.vodafone.netreport.R;

public class NotificationDetail extends Activity implements
		NotifyingAsyncQueryHandler.AsyncQueryListener {

	private TextView mTextView;

	private TextView mDateView;

	private Uri mNotificationUri;

	private NotifyingAsyncQueryHandler mAsyncQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_detail);

		mDateView = (TextView) findViewById(R.id.date_info);
		mTextView = (TextView) findViewById(R.id.comments_text);

		mNotificationUri = this.getIntent().getData();

		mAsyncQuery = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		mAsyncQuery.startQuery(mNotificationUri, new String[] { "datetime",
				"text", "isnew", "type", "read" }, null);
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {

		// An empty result closes the cursor and leaves the views blank, and no update is started.
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}

		boolean read = false;

		if (cursor.moveToFirst()) {
			String date = cursor.getString(NotificationsQuery.DATE);
			String text = cursor.getString(NotificationsQuery.TEXT);
			
			date = TimeUtils.getTimeFromTimestamp(date);

			read = cursor.getInt(NotificationsQuery.READ) == 1;

			// Type 2 text is rendered as HTML with clickable links; every other type is shown as
			// plain text.
			boolean isTwitter = cursor.getInt(NotificationsQuery.TYPE) == 2;

			if (isTwitter) {
				mTextView.setText(Html.fromHtml(text));
				mTextView.setMovementMethod(LinkMovementMethod.getInstance());
			} else {
				mTextView.setText(text);
			}

			mDateView.setText(date);
		}

		cursor.close();

		// Rows already read are left untouched, so reopening one neither writes nor syncs again.
		if (!read) {
			ContentValues values = new ContentValues();
			values.put("isnew", "no");
			values.put("read", 1);
			values.put("dirty", 1);
			mAsyncQuery.startUpdate(mNotificationUri, values);
		}
	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		SyncService.sendReadState(this);
	}

	/**
	 * Column positions in the query projection, in the same order as the array passed to
	 * startQuery; changing either one means changing both.
	 */
	private interface NotificationsQuery {
		public static final int DATE = 0;

		public static final int TEXT = 1;

		public static final int NEW = 2;

		public static final int TYPE = 3;

		public static final int READ = 4;
	}

}
