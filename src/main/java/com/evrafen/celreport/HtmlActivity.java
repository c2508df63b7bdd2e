/*
 * Shows one of three HTML text pages in a single TextView, picking the localized text from the
 * database by the "content_type" extra of the launching intent and rendering it with
 * Html.fromHtml.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;

import pt.vodafone.netreport.R;

public class HtmlActivity extends Activity {

	/**
	 * Key of the intent extra read in onCreate; callers must put one of the three type values
	 * below under it.
	 */
	private static final String EXTRA_TYPE = "content_type";

	private static final String TYPE_HELP = "help";

	private static final String TYPE_SAFETY = "safety_conditions";

	private static final String TYPE_PRIVACY = "privacy_policy";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_html);

		TextView textView = (TextView) findViewById(R.id.container);
		DatabaseManager databaseManager = ApplicationCelreport
				.getDatabaseManager();
		String type = getIntent().getExtras().getString(EXTRA_TYPE);
		String data = "";

		if (type.equals(TYPE_HELP)) {
			data = databaseManager.getResourcesByLang(ApplicationCelreport
					.getLocale(), ConstantsApplication.LBL_TEXT_HELP);
		} else if (type.equals(TYPE_SAFETY)) {
			data = databaseManager.getResourcesByLang(ApplicationCelreport
					.getLocale(), ConstantsApplication.LBL_TEXT_SAFETY);
		} else if (type.equals(TYPE_PRIVACY)) {
			data = databaseManager.getResourcesByLang(ApplicationCelreport
					.getLocale(), ConstantsApplication.LBL_TEXT_PRIVACY);
		} else {
			// Any other type value closes the activity; finish only schedules the close, so
			// onCreate still runs on and sets the text.
			finish();
		}

		textView.setText(Html.fromHtml(data));
	}

}
