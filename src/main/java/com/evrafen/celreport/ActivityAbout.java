/*
 * Shows the About screen: the app name and installed version name, followed by about text that is
 * loaded from the database for the current locale and rendered from HTML. While the screen is
 * visible it asks the shared LocationManagerApp for location updates, and it unregisters them on
 * pause.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.utils.Installation;

import pt.vodafone.netreport.R;

/**Creates layout for About page*/
public class ActivityAbout extends Activity {
	private DatabaseManager mDatabaseManager;
	private String mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();
		setContentView(R.layout.activity_about);

		String containerText = ConstantsApplication.APP_NAME + " " + Installation.getVersionName(getApplicationContext());
		// The stored text is HTML. Html.fromHtml turns its tags into spans, so the view shows
		// formatting instead of raw markup.
		String aboutText = mDatabaseManager.getResourcesByLang(mLocale, ConstantsApplication.RESOURCE_TEXT_ABOUT);
		final TextView aboutView = (TextView)findViewById(R.id.text_about);
		final Spanned aboutSpanned = Html.fromHtml(aboutText);
		// TextUtils.concat keeps the styling of the Spanned.
		aboutView.setText(TextUtils.concat(containerText + "\n\n", aboutSpanned));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationManagerApp.getInstance().requestLocationUpdates(this);
	}
	
	@Override
	protected void onPause() {
		// Pairs with the location request made in onResume.
		LocationManagerApp.getInstance().unregisterListeners();
		super.onPause();
	}
}
