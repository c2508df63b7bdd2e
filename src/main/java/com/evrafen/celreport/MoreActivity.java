package com.evrafen.celreport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;

import com.evrafen.celreport.database.DatabaseManager;

import pt.vodafone.netreport.R;

@SuppressWarnings("deprecation")
public class MoreActivity extends PreferenceActivity {

	private DatabaseManager mDatabaseManager;

	private String mLocale;

	/**
	 * Labels are read from the database for the current locale.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mDatabaseManager = ApplicationCelreport.getDatabaseManager();

		assignLabels();
	}

	/**
	 * Runs on every start, so the labels follow the locale currently set. On first launch they are
	 * assigned twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		assignLabels();
	}

	private void assignLabels() {
		mLocale = ApplicationCelreport.getLocale();

		String all = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_all");
		String week = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_week");
		String month = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_month");
		String month3 = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_3months");
		String month6 = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_6months");
		String year = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_year");

		String reportNumberFilter = mDatabaseManager.getResourcesByLang(
				mLocale, "LBL_settingsReportsNumberFilter");

		String reportTimeFilter = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_settingsReportsTimeFilter");

		String notificationsNumberFilter = mDatabaseManager.getResourcesByLang(
				mLocale, "LBL_settingsNotificationsNumberFilter");

		String notificationsTimeFilter = mDatabaseManager.getResourcesByLang(
				mLocale, "LBL_settingsNotificationsTimeFilter");

		String maps = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_settingsMaps");

		String labelNormal = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_map");

		String labelHybrid = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_hybrid");

		// Entries and entry values are matched by position, so both arrays must keep the same
		// length and order. The entry value is what gets stored under the preference key.
		ListPreference reportFilterNumber = (ListPreference) findPreference("reports_number_filter");
		reportFilterNumber.setEntries(new CharSequence[] { all, "50", "100",
				"150" });

		reportFilterNumber.setEntryValues(new CharSequence[] {
				"ALL", "50", "100", "150" });
		reportFilterNumber.setTitle(reportNumberFilter);
		reportFilterNumber.setDialogTitle(reportNumberFilter);

		ListPreference reportFilterTime = (ListPreference) findPreference("reports_time_filter");
		reportFilterTime.setEntries(new CharSequence[] { all, week, month,
				month3, month6, year });
		// These values, "trimestre" and "semestre" included, are the strings saved in preferences.
		// Renaming them leaves already saved values matching no entry.
		reportFilterTime.setEntryValues(new CharSequence[] {
				"ALL",
				"week",
				"month",
				"trimestre",
				"semestre",
				"year" });
		reportFilterTime.setTitle(reportTimeFilter);
		reportFilterTime.setDialogTitle(reportTimeFilter);

		ListPreference notFilterNumber = (ListPreference) findPreference("not_number_filter");
		notFilterNumber.setEntries(new CharSequence[] { all, "50", "100", "150" });
		notFilterNumber.setEntryValues(new CharSequence[] {
				"ALL", "50", "100", "150" });
		notFilterNumber.setTitle(notificationsNumberFilter);
		notFilterNumber.setDialogTitle(notificationsNumberFilter);

		ListPreference notFilterTime = (ListPreference) findPreference("not_time_filter");
		notFilterTime.setEntries(new CharSequence[] { all, week, month,
				month3, month6, year });
		notFilterTime.setEntryValues(new CharSequence[] {
				"ALL",
				"week",
				"month",
				"trimestre",
				"semestre",
				"year" });
		notFilterTime.setTitle(notificationsTimeFilter);
		notFilterTime.setDialogTitle(notificationsTimeFilter);

		ListPreference pref = (ListPreference) findPreference("maps_settings");
		pref.setEntries(new CharSequence[] { labelNormal, labelHybrid });
		pref.setEntryValues(new CharSequence[] { "map", "hybrid" });
		pref.setTitle(maps);
		pref.setDialogTitle(maps);
		pref.setDefaultValue("map");

		String labelProfileActivity = mDatabaseManager.getResourcesByLang(
				mLocale, "LBL_profile");

		String labelAbout = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_about");

		String labelHelp = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_help");

		String labelTour = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_tour");

		String labelTellAFriend = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_friend");

		String labelBySms = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_friendSMS");

		String email = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_friendEmail");

		String smsBody = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_textSMSFriend");

		String emailBody = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_textEmailFriend");

		String systemSettings = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_systemSettings");

		String termsOfUse = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_terms");

		String privacy = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_privacy");

		String labelRate = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_rate");

		String language = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_language");

		String labelReports = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_settingsReports");

		String labelNotifications = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_settingsNotifications");

		String labelUsage = mDatabaseManager.getResourcesByLang(mLocale,
				"LBL_usage");

		Preference profile = findPreference("profile");
		profile.setTitle(labelProfileActivity);

		Preference appName = findPreference("app_name");
		// The app name title is fixed and is not localized.
		appName.setTitle("netreport");

		Preference about = findPreference("about");
		about.setTitle(labelAbout);

		Preference tour = findPreference("tour");
		tour.setTitle(labelTour);

		Preference help = findPreference("help");
		help.setTitle(labelHelp);

		Preference rate = findPreference("rate_us");
		rate.setTitle(labelRate);

		Preference tellFriend = findPreference("tell_friend");
		tellFriend.setTitle(labelTellAFriend);

		Preference bySms = findPreference("by_sms");
		bySms.setTitle(labelBySms);
		// "sms_body" is the extra that SMS apps read as the message text.
		bySms.getIntent().putExtra("sms_body", smsBody);

		Preference byEmail = findPreference("by_email");
		byEmail.setTitle(email);
		// Concatenating with "" turns a null label into the text "null" before HTML parsing.
		byEmail.getIntent().putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""
				+ emailBody));

		Preference systemConfig = findPreference("system_settings");
		systemConfig.setTitle(systemSettings);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// The language list is stored as langListCount plus 1-based keys of the form
		// langList.N.code and langList.N.description. A count of 0 gives an empty list, and a
		// missing key gives "".
		int listCount = sharedPreferences.getInt("langListCount", 0);

		CharSequence[] languages = new CharSequence[listCount];

		CharSequence[] languageCode = new CharSequence[listCount];

		for (int i = 0; i < listCount; i++) {
			languageCode[i] = sharedPreferences.getString(
					"langList." + (i + 1) + ".code", "");

			languages[i] = sharedPreferences.getString("langList."
					+ (i + 1) + ".description", "");

		}
		ListPreference languageList = (ListPreference) findPreference("language");
		languageList.setTitle(language);
		languageList.setDialogTitle(language);
		languageList.setEntries(languages);
		languageList.setEntryValues(languageCode);

		languageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
				// Returning true lets the preference save the new code. Labels on this screen
				// change only on the next onStart.
				mLocale = (String) newValue;
				ApplicationCelreport.setLocale(mLocale);
				return true;
			}
		});

		Preference reportsSettings = findPreference("report_settings");
		reportsSettings.setTitle(labelReports);

		Preference notificationsSettings = findPreference("notification_settings");
		notificationsSettings.setTitle(labelNotifications);

		Preference usage = findPreference("usage");
		usage.setTitle(labelUsage);

		Preference terms = findPreference("terms");
		terms.setTitle(termsOfUse);

		Preference privacyPolicy = findPreference("privacy");
		privacyPolicy.setTitle(privacy);
	}
}
