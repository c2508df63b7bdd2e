package com.evrafen.celreport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.utils.NetworkInfoUtils;
import com.evrafen.celreport.utils.NetworkUtils;
import com.evrafen.celreport.utils.TimeUtils;

import java.io.IOException;
import java.util.LinkedList;

import pt.vodafone.netreport.R;

/**Layout with two buttons. 
 * One give the option to user to insert the location in the searchInMap activity 
 * and other to send the report without location*/
public class ActivityReportNotSent extends Activity {
	private Context mContext;
	private DatabaseManager mDatabaseManager;
	private String mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_not_sent);
		mContext = getApplicationContext();
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();

		if(!NetworkUtils.isOnline(mContext)) {
			Button buttonInserLocation = (Button) findViewById(R.id.button_insert_location);
			// When offline, choosing a location on the map is blocked. The send-without-location
			// button stays usable.
			buttonInserLocation.setClickable(false);
		}

		fillViewsWithResources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationManagerApp.getInstance().requestLocationUpdates(this);
	}

	/**Fills all texts in this activity with resources in the appropriate language*/
	private void fillViewsWithResources() {
		TextView textReportNotSent = (TextView) findViewById(R.id.text_report_sent);
		textReportNotSent.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_SEND_NO_LOCATION));

		Button buttonInsertLocation = (Button) findViewById(R.id.button_insert_location);
		buttonInsertLocation.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_INSERT_LOCATION));
		
		Button buttonInsertWithoutLocation = (Button) findViewById(R.id.button_without_location);
		buttonInsertWithoutLocation.setText(mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_SEND_WITHOUT_LOCATION));
	}

	/**
	 * This method is called when user chooses to insert location or send report without location
	 * @param v button clicked
	 */
	public void onClick(View v) {
		/**Parameter with reference to the reported outage*/
		Bundle extras = getIntent().getExtras();
		// This stays empty when no extras were passed. The same value is sent with the report or
		// passed to the map search.
		String incidenceValue = "";
		if(extras != null) {
			incidenceValue = extras.getString(ConstantsApplication.EXTRA_INCIDENCE_CODE);
		}

		switch(v.getId()) {
		/**Back menu button pressed*/
		case R.id.header_title:
			Intent intent = new Intent(this, ActivityCelreport.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
			/**Start activity to select location of outage*/
		case R.id.button_insert_location:
			Intent i = new Intent(this, ActivitySearchInMap.class);
			// The map screen receives the incidence code under the "code" key.
			i.putExtra("code", incidenceValue);
			startActivity(i);
			break;
		case R.id.button_without_location:
			/**Send report without any location*/
			View noLocationButton = findViewById(R.id.button_without_location);
			// The button is disabled so repeated taps do not send the same report again.
			noLocationButton.setEnabled(false);
			final JsonManager jsonM = new JsonManager();
			final LinkedList<Report> reportToSend = new LinkedList<Report>();
			Report report = new Report();
			report.setDatetime(TimeUtils.getActualTimestamp());
			report.setCode(incidenceValue);
			// Zero coordinates, zero accuracy and an empty location describe a report with no
			// position.
			report.setHorizontalAccuracy(0);
			report.setLat(0);
			report.setLon(0);
			report.setLocation("");
			NetworkInfoUtils.fillReportNetworkInfo(this, report);
			reportToSend.add(report);
			final Intent reportSentIntent = new Intent(getApplicationContext(), ActivityReportSent.class);
			AsyncTask<Void, Void, Boolean> sendReportAsynkTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					Boolean success;
					try {
						int idReport = jsonM.setReport((ApplicationCelreport) getApplication(), reportToSend);
						// Extras are put on reportSentIntent before onPostExecute starts it, so the result
						// screen sees the report id or the error flag.
						reportSentIntent.putExtra(ConstantsApplication.EXTRA_ID_REPORT_SENT, idReport);
						success = true;
					} catch (ErrorException e) {
						Log.w("ActivityReportNotSent", "ErrorException", e);
						reportSentIntent.putExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, true);
						success = false;
					} catch (IOException e) {
						Log.w("ActivityReportNotSent", "IOException", e);
						reportSentIntent.putExtra(ConstantsApplication.EXTRA_ERROR_SENDING_REPORT, true);
						success = false;
					}

					return success;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					// The result screen is opened for both success and failure. It reads
					// EXTRA_ERROR_SENDING_REPORT to tell them apart.
					startActivity(reportSentIntent);
				}
			};

			sendReportAsynkTask.execute();
			break;
		}
	}
	
	@Override
	protected void onPause() {
		LocationManagerApp.getInstance().unregisterListeners();
		super.onPause();
	}
}
