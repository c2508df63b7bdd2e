/*
 * Builds a comment from the text field and sends it for a report through
 * JsonManager.setReportComment on a background task, with a progress dialog shown meanwhile. The
 * send button is enabled only while the field is non-empty. Its label and the field hint come from
 * DatabaseManager resources for the current locale. A null task result counts as success: the
 * screen closes, and if the starting intent carried a notification extra, ActivityReportsList is
 * opened first with that extra. A non-null result is shown in an error dialog.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.utils.TimeUtils;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;
import java.util.LinkedList;

import pt.vodafone.netreport.R;

/**
 * Screen for writing a comment on the report whose id arrives in EXTRA_ID_REPORT_SENT. Location
 * updates are requested in onResume and stopped in onPause.
 */
public class ActivityWriteComment extends Activity {

	private DatabaseManager mDatabaseManager;
	private ProgressDialog mDialog;
	private String mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_comment);
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();

		fillViewsWithResources();
	}

	private void fillViewsWithResources() {

		final Button buttonComment = (Button) findViewById(R.id.button_comment);
		// Labels are localised strings stored in the database and looked up by mLocale, not
		// Android string resources.
		buttonComment.setText(mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.RESOURCE_COMMENT));
		// Disabled until text is typed, because the watcher below only reacts to edits.
		buttonComment.setEnabled(false);

		final EditText editComment = (EditText) findViewById(R.id.edittext_write_comment);
		editComment.setHint(mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_COMMENT_PLACE_HOLDER));
		editComment.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// isEmpty checks only for zero length, so a comment made only of spaces still
				// enables the button.
				buttonComment.setEnabled(!TextUtils.isEmpty(s.toString()));
			}
		});

	}

	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.header_title :
				// CLEAR_TOP finishes the activities above an existing ActivityCelreport in the
				// task and returns to it.
				final Intent intent = new Intent(this, ActivityCelreport.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;

			case R.id.button_comment :
				new SendCommentTask().execute();
				break;

			default :
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManagerApp.getInstance().requestLocationUpdates(this);
	}

	@Override
	protected void onPause() {

		LocationManagerApp.getInstance().unregisterListeners();
		super.onPause();
	}

	private class SendCommentTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog
					.show(ActivityWriteComment.this, "", getString(R.string.loading), true);
		}

		@Override
		protected String doInBackground(Void... params) {

			final String textComment = ((EditText) findViewById(R.id.edittext_write_comment))
					.getText().toString();
			// When the extra is missing this is -1, and that value is sent as the report id
			// unchanged.
			final int idReport = getIntent().getIntExtra(
					ConstantsApplication.EXTRA_ID_REPORT_SENT, -1);

			final JsonManager jsonManager = new JsonManager();

			// The request carries a report holding exactly one comment, stamped with the current
			// time and marked as the user's own, so already read.
			final Report report = new Report();
			report.setId(idReport);
			final LinkedList<Comment> comments = new LinkedList<Comment>();
			final Comment comment = new Comment();
			comment.setText(textComment);
			comment.setTimestamp(TimeUtils.getActualTimestamp());
			comment.setReportId(idReport);
			comment.setOwn(true);
			comment.setRead(true);
			comments.add(comment);
			report.setComments(comments);

			// Only an ErrorException sets a message. An IOException leaves this null, and
			// onPostExecute takes null as success.
			String result = null;

			try {

				jsonManager.setReportComment(
						(ApplicationCelreport) getApplication(), report);

			} catch (IOException e) {
			} catch (ErrorException e) {
				result = e.getDescription();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			mDialog.dismiss();

			if (result != null) {
				UiUtils.showDialogWithError(ActivityWriteComment.this,
						result, null);
			} else {
				// The notification extra is only checked for presence; its value is never read.
				if (getIntent().getExtras() != null
						&& getIntent().getExtras().containsKey("notification")) {
					final Intent intent = new Intent(ActivityWriteComment.this,
							ActivityReportsList.class);
					intent.putExtra("notification", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
				// Runs after every success, whether or not ActivityReportsList was opened.
				finish();

			}
		}
	}
}
