/*
 * Shows whether a report was sent, based on the EXTRA_ERROR_SENDING_REPORT boolean extra. On
 * success it shows a success icon and text. On failure it shows an offline icon and failure text,
 * and hides the comment button's container. Button labels come from the database for the current
 * locale. The comment button passes the report id on to the write-comment screen and closes this
 * one. OK only closes, and the header returns to ActivityCelreport.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;

import pt.vodafone.netreport.R;

/**Simple activity to review if the report was sent
 * and offer the possibility to write a comment right away */
public class ActivityReportSent extends Activity {
	private DatabaseManager mDatabaseManager;
	private String mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_sent);
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();
		fillViewsWithResources();
	}
	
	private void fillViewsWithResources() {
		Button buttonComment = (Button) findViewById(R.id.button_comment);
		buttonComment.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_COMMENT));
		
		Button buttonOk = (Button) findViewById(R.id.button_ok);
		buttonOk.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_OK));
		
		TextView textReportSent = (TextView) findViewById(R.id.text_report_sent);
		ImageView image = (ImageView)findViewById(R.id.image_check);
		// A missing extra defaults to false, so an intent that lacks it is shown as a success.
		boolean errorSending = getIntent().getBooleanExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, false);
		if(errorSending) {
			image.setBackgroundResource(R.drawable.icon_response_offline);
			textReportSent.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_SEND_FAIL));
			// GONE takes the comment row out of the layout, so a failed send offers only the OK
			// button.
			findViewById(R.id.container_button_comment).setVisibility(View.GONE);
		} else {
			image.setBackgroundResource(R.drawable.icon_response_success);
			textReportSent.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_SUCCESS));
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.header_title:
			Intent intent = new Intent(this, ActivityCelreport.class);
			// CLEAR_TOP brings back an ActivityCelreport already in the back stack and finishes
			// the activities above it, including this one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.button_comment:
			// -1 is used when the intent carries no report id, and it is passed on unchanged.
			int idReport = getIntent().getIntExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, -1);
			Intent commentIntent = new Intent(this, ActivityWriteComment.class);
			commentIntent.putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, idReport);
			startActivity(commentIntent);
			// Finishing here means going back from the comment screen skips this result screen.
			finish();
			break;
		case R.id.button_ok:
			finish();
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
}
