/*
 * Builds the settings screen from the preferences XML, then overwrites its titles, list entries
 * and intent extras with text looked up in the database for the current locale. assignLabels runs
 * in onCreate and again in each onStart, so coming back to the screen after the locale changed
 * elsewhere shows the new language. The language list comes from shared preferences written
 * elsewhere, and choosing a language only updates the stored locale; the labels here are rebuilt
 * on the next onStart.
 */
package com.evrafen.celreport;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;

import pt.vodafone.netreport.R;

@SuppressWarnings("deprecation")
public class MoreActivity extends PreferenceActivity {

	/**
	 * Set in onCreate before the first assignLabels call, which depends on it.
	 */
	private DatabaseManager mDatabaseManager;

	/**
	 * Locale used for every lookup in assignLabels; it is reread from the application at the start
	 * of each call and also set by the language change listener.
	 */
	private String mLocale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		mDatabaseManager = ApplicationCelreport.getDatabaseManager();

		assignLabels();
	}

	@Override
	protected void onStart() {
		super.onStart();

		assignLabels();
	}

	/**
	 * Every key passed to findPreference here must exist in the preferences XML, since each result
	 * is used without a null check.
	 */
	private void assignLabels() {
		mLocale = ApplicationCelreport.getLocale();

		String all = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_ALL);
		String week = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_WEEK);
		String month = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_MONTH);
		String month3 = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_3MONTH);
		String month6 = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_6MONTH);
		String year = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_YEAR);

		String reportNumberFilter = mDatabaseManager.getResourcesByLang(
				mLocale, ConstantsApplication.LBL_MORE_SETTINGS_REPORT_NUMBER_FILTER);

		String reportTimeFilter = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_REPORT_TIME_FILTER);

		String notificationsNumberFilter = mDatabaseManager.getResourcesByLang(
				mLocale, ConstantsApplication.LBL_MORE_SETTINGS_NOTIFICATION_NUMBER_FILTER);

		String notificationsTimeFilter = mDatabaseManager.getResourcesByLang(
				mLocale, ConstantsApplication.LBL_MORE_SETTINGS_NOTIFICATION_TIME_FILTER);

		String maps = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_MAP);

		String labelNormal = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_CHOICE_MAP);

		String labelHybrid = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_CHOICE_HYBRID);

		// Entries are the labels shown and entry values are what is stored, matched by position:
		// the first row shows the localized "all" text but stores "ALL", while the numeric rows
		// show and store the same digits.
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
		// Stored values are the constants from ConstantsApplication rather than the localized
		// labels, so a saved filter keeps its meaning after the language changes.
		reportFilterTime.setEntryValues(new CharSequence[] {
				"ALL",
				ConstantsApplication.WEEK,
				ConstantsApplication.MONTH,
				ConstantsApplication.TRI,
				ConstantsApplication.SEM,
				ConstantsApplication.YEAR });
		reportFilterTime.setTitle(reportTimeFilter);
		reportFilterTime.setDialogTitle(reportTimeFilter);

		// Same entries and values as the report number filter, stored under its own key for
		// notifications.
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
				ConstantsApplication.WEEK,
				ConstantsApplication.MONTH,
				ConstantsApplication.TRI,
				ConstantsApplication.SEM,
				ConstantsApplication.YEAR });
		notFilterTime.setTitle(notificationsTimeFilter);
		notFilterTime.setDialogTitle(notificationsTimeFilter);

		// The stored value is either "map" or "hybrid", with "map" given as the default value.
		ListPreference pref = (ListPreference) findPreference("maps_settings");
		pref.setEntries(new CharSequence[] { labelNormal, labelHybrid });
		pref.setEntryValues(new CharSequence[] { "map", "hybrid" });
		pref.setTitle(maps);
		pref.setDialogTitle(maps);
		pref.setDefaultValue("map");

		String labelProfileActivity = mDatabaseManager.getResourcesByLang(
				mLocale, ConstantsApplication.LBL_MORE_PROFILE);

		String labelAbout = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.RESOURCE_ABOUT);

		String labelHelp = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_HELP);

		String labelTour = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_TOUR);

		String labelTellAFriend = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_FRIEND);

		String labelBySms = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_FRIEND_SMS);

		String labelByEmail = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_FRIEND_EMAIL);

		String smsBody = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_FRIEND_SMS_TEXT);

		String emailBody = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_FRIEND_EMAIL_TEXT);

		String systemSettings = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SYSSETTINGS);

		String termsOfUse = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_TERMS);

		String privacy = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_PRIVACY);

		String labelRate = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_RATE);

		String language = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_LANGUAGE);

		String labelReports = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_REPORT);

		String labelNotifications = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_SETTINGS_NOTIFICATIONS);

		String labelUsage = mDatabaseManager.getResourcesByLang(mLocale,
				ConstantsApplication.LBL_MORE_USAGE);

		Preference profile = findPreference("profile");
		profile.setTitle(labelProfileActivity);

		Preference appName = findPreference("app_name");
		// The app name comes from a constant and is not looked up by locale.
		appName.setTitle(ConstantsApplication.APP_NAME);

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
		// The by_sms and by_email preferences carry intents defined in the XML; the localized
		// message bodies are added to them here as extras, so the body travels with the intent
		// when the preference is opened.
		bySms.getIntent().putExtra("sms_body", smsBody);

		Preference byEmail = findPreference("by_email");
		byEmail.setTitle(labelByEmail);
		// The email text is parsed as HTML, so markup in the stored resource becomes styled text
		// in the extra.
		byEmail.getIntent().putExtra(Intent.EXTRA_TEXT, Html.fromHtml(""
				+ emailBody));

		Preference systemConfig = findPreference("system_settings");
		systemConfig.setTitle(systemSettings);

		// Default shared preferences of the app, the same store the ListPreferences on this screen
		// save their values to.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		// Reads the language count, then for each index i loads the 1-based keys: with a count of
		// 2 it reads langList.1.code and langList.2.code into slots 0 and 1, and the matching
		// description keys into the label array. A count of 0 gives an empty list.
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
		// Entries and entry values are parallel arrays, so each description lines up with its code
		// by index.
		languageList.setEntries(languages);
		languageList.setEntryValues(languageCode);

		// Returning true lets the new code be saved; the locale is pushed to the application at
		// once, but the titles on this screen keep their old text until assignLabels runs again.
		languageList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {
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
