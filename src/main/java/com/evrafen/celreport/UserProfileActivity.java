/*
 * Shows the user's profile fields as preferences and keeps them in step with the server. onCreate
 * sets localized titles from DatabaseManager and fills the title list from entries held in the
 * default SharedPreferences. Each onResume starts GetProfileTask, whose completion copies the
 * stored values into the widgets and only then registers this activity as change listener. An edit
 * writes the new value to SharedPreferences and starts SetProfileTask, which uploads through the
 * same JsonManager and shows an error dialog if it fails. The preference keys double as the
 * SharedPreferences keys that hold the values.
 */
package com.evrafen.celreport;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;
import java.util.ArrayList;

import pt.vodafone.netreport.R;

/**
 * Listens for changes on each top-level preference only once GetProfileTask has finished, so edits
 * made before the first fetch returns start no upload.
 */
public class UserProfileActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener{

    /**
     * One instance serves both background tasks; it is created in onCreate, before onResume can
     * start either task.
     */
    private JsonManager mJsonManager;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must run before the findPreference calls below, which return the preferences this XML
        // creates; a missing key gives null and a NullPointerException at the setTitle that
        // follows.
        addPreferencesFromResource(R.xml.user_profile);
        
        mJsonManager = new JsonManager();
        
        // Each label is looked up by the current locale and a resource key, and then used as both
        // the row title and the edit dialog title.
        final DatabaseManager dbm = ApplicationCelreport.getDatabaseManager();
        final String lang = ApplicationCelreport.getLocale();
        final String titleUserTitle = dbm.getResourcesByLang(lang, ConstantsApplication.LBL_PROFILE_TITLE);
        final String titleFirstName = dbm.getResourcesByLang(lang, ConstantsApplication.LBL_PROFILE_FNAME);
        final String titleLastName = dbm.getResourcesByLang(lang, ConstantsApplication.LBL_PROFILE_LNAME);
        final String titleCompany = dbm.getResourcesByLang(lang, ConstantsApplication.LBL_PROFILE_COMPANY);
        final String titleEmail = dbm.getResourcesByLang(lang, ConstantsApplication.LBL_PROFILE_EMAIL);
        
        // The keys first_name, last_name, company, email and user_title are also the
        // SharedPreferences keys read back in GetProfileTask and written in onPreferenceChange.
        final EditTextPreference fnamePref = (EditTextPreference) findPreference("first_name");
        fnamePref.setTitle(titleFirstName);
        fnamePref.setDialogTitle(titleFirstName);
        
        final EditTextPreference lnamePref = (EditTextPreference) findPreference("last_name");
        lnamePref.setTitle(titleLastName);
        lnamePref.setDialogTitle(titleLastName);
        
        final EditTextPreference companyPref = (EditTextPreference) findPreference("company");
        companyPref.setTitle(titleCompany);
        companyPref.setDialogTitle(titleCompany);
        
        final EditTextPreference emailPref = (EditTextPreference) findPreference("email");
        emailPref.setTitle(titleEmail);
        emailPref.setDialogTitle(titleEmail);
        
        final ListPreference listPreference = (ListPreference) findPreference("user_title");
        listPreference.setTitle(titleUserTitle);
        listPreference.setDialogTitle(titleUserTitle);
        
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());   
        
        // Titles are stored as numbered pairs starting at 1, such as userTitles.1.lang and
        // userTitles.1.description, and only descriptions whose lang equals the current locale are
        // kept; with a count of 3 where entries 1 and 3 match, the list gets two titles in stored
        // order.
        final int userTitlesCount = sharedPrefs.getInt("userTitlesCount", 0);
        final ArrayList<String> userTitles = new ArrayList<String>();
        for(int i = 0; i < userTitlesCount; i++){
            String language = sharedPrefs.getString("userTitles."+(i+1)+".lang", "");
            if(language.equals(lang)){
                userTitles.add(sharedPrefs.getString("userTitles."+(i+1)+".description", ""));
            }
        }
        
        // Entries and values are the same strings, so the stored choice is the description text
        // itself; if no title matches, both arrays are empty.
        final CharSequence[] entries = new CharSequence[userTitles.size()];
        final CharSequence[] entryValues = new CharSequence[userTitles.size()];
        for(int i = 0; i < userTitles.size(); i++){
            entryValues[i] = userTitles.get(i);
            entries[i] = userTitles.get(i);
        }
        
        listPreference.setEntries(entries);
        listPreference.setEntryValues(entryValues);     
    }
    
    @Override
    protected void onResume() {
        // Runs on every resume, so returning to the screen fetches the profile again and registers
        // the listeners again.
        super.onResume();
        
        // GET THE USER PROFILE FROM THE SERVER
        new GetProfileTask().execute();
    }
    
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // EditTextPreference and ListPreference both pass a String here, so the cast holds for the
        // preferences on this screen.
        final String value = (String) newValue;
        preference.setSummary(value);
        // The task reads the profile from the preferences at once, before the framework stores
        // the new value, so it is stored here first.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(preference.getKey(), value).commit();
        // UPDATE PROFILE ON SERVER
        new SetProfileTask().execute();

        // Returning true lets the framework persist the value as well, writing the same string
        // already committed above.
        return true;
    }
    
    /**
     * Asks the server for the profile, then refreshes the widgets from SharedPreferences.
     */
    private class GetProfileTask extends AsyncTask<Void, Void, Exception>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... args) {
            try {
                // IOException and ErrorException are caught and returned rather than thrown, so
                // onPostExecute receives them on the main thread; other exceptions are not caught
                // here.
                mJsonManager.getUserProfile(((ApplicationCelreport)getApplicationContext()));
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            } catch (ErrorException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            // Runs whether or not the fetch failed, since result is not checked; after a failure
            // the widgets show whatever the preferences already held, and empty text for missing
            // keys.
            final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final int preferenceCount = getPreferenceScreen().getPreferenceCount();
            // Covers only the direct children of the preference screen.
            for(int i = 0; i < preferenceCount; i++){
                Preference preference = getPreferenceScreen().getPreference(i);
                String value = sharedPrefs.getString(preference.getKey(), "");
                try{
                    // The cast tells the edit fields from the user_title list: a ListPreference
                    // throws ClassCastException, and only its summary is set.
                    EditTextPreference pref = (EditTextPreference)preference;
                    pref.setText(value);
                    pref.setSummary(value);
                }catch(ClassCastException e){
                    // User title
                    preference.setSummary(value);
                }

                // Registered only after the stored values have been copied into the widgets.
                preference.setOnPreferenceChangeListener(UserProfileActivity.this);
            }
        }
    }
    
    /**
     * A failed upload is shown, since the edit then stays only on this device.
     */
    private class SetProfileTask extends AsyncTask<Void, Void, Exception>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Exception doInBackground(Void... args) {
            try {
                // The outcome reaches onPostExecute as the returned exception, or as null on
                // success.
                mJsonManager.setUserProfile(((ApplicationCelreport)getApplicationContext()));
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return e;
            } catch (ErrorException e) {
                e.printStackTrace();
                return e;
            }
        }

        @Override
        protected void onPostExecute(Exception result) {
            if (result != null) {
                // An ErrorException shows its own description; an IOException shows the app's
                // offline string.
                UiUtils.showDialogWithError(UserProfileActivity.this, result instanceof ErrorException
                        ? ((ErrorException) result).getDescription() : getString(R.string.resource_alr_offline), null);
            }
        }
    }
}
