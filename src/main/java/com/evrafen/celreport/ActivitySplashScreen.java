/*
 * Decides which screen follows the splash at launch. When offline, it goes straight to the main
 * screen or to registration, based on the stored logged-in flag. When online, GetUpdatesTask
 * fetches updates and then sets the app locale. It uses the saved "language" preference, or else
 * the device language-country pair if it appears in the language list stored in preferences, or
 * else a default. Afterwards a logged-in user always goes to the main screen. Otherwise an error
 * is shown in a dialog, and only a run without errors reaches registration.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.utils.NetworkUtils;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;

import pt.vodafone.netreport.R;

public class ActivitySplashScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		 //Check for Internet connection before setting locale
        if(!NetworkUtils.isOnline(ActivitySplashScreen.this)){
    		//No Internet Connection
	        maybeStartMainActivity();
	     } else {
	    	 new GetUpdatesTask().execute();
      }
	}
	
	private void maybeStartMainActivity(){
		// The flag reads false when it was never stored, which sends the user to registration.
		boolean loggedId = checkIfUserIsAlreadyLogged(); 
		if(loggedId){
			startActivity(new Intent(getBaseContext(), ActivityCelreport.class));
		} else {
			startActivity(new Intent(getBaseContext(), ActivityRegister.class));
		}
	}
	
	private boolean checkIfUserIsAlreadyLogged(){
		return PreferenceManager.getDefaultSharedPreferences(ActivitySplashScreen.this)
				.getBoolean(ConstantsSharedPrefs.KEY_LOGGED_IN, false);
	}
	
	private class GetUpdatesTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * This marker tells onPostExecute that an IOException happened, as opposed to a server
		 * error description.
		 */
		private final String TIMEOUT_ERROR = "TIMEOUT_ERROR";

		@Override
        protected String doInBackground(Void... arg0) {
			String errorDescription = null;
			
			JsonManager jsonManager = new JsonManager();
	    	try {
	    		
	    		String language = PreferenceManager.getDefaultSharedPreferences(ActivitySplashScreen.this)
	    				.getString("language", "");
	    		// For example "pt_PT" becomes "pt-PT", the same form as langFull below.
	    		language = language.replace("_", "-");
	    		
	    		// This runs before any locale is set. If it throws, the locale is not set during
	    		// this run.
	    		jsonManager.getUpdates((ApplicationCelreport) getApplication());
	    		
	    		if (TextUtils.isEmpty(language))
	    		{
	    			//get default language
	    			Configuration conf = getResources().getConfiguration();
	    			String langCode = conf.locale.getLanguage();
	    			String countryCode = conf.locale.getCountry();
	    			
	    			// A device set to Portuguese in Portugal gives "pt-PT".
	    			String langFull = langCode + "-" + countryCode;

					//get LangList from preferences
	    			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		
	    	    	// Codes are stored under 1-based keys "langList.1.code" through
	    	    	// "langList.N.code", with N under "langListCount". A missing count of 0 skips
	    	    	// the loop and falls to the default.
	    	    	int langListCount = preferences.getInt("langListCount", 0);
	    	    			
	    	    	boolean foundLang = false;
	    	    	
	    	    	for (int i = 0; i < langListCount; i++) {
	    				String key = "langList." + (i + 1) + ".code";
	    				
	    				String code = preferences.getString(key, "");
	    				
	    				//check if exists
	    				if(code.equals(langFull))
	    				{
	    					foundLang = true;
	    					ApplicationCelreport.setLocale(code);
	    					break;
	    				}
	        		}
	    	    	
	    	    	//language not available, set default
	    	    	if(!foundLang){
	    	    		ApplicationCelreport.setLocale(ConstantsApplication.RESOURCES_DEFAULT_LANGUAGE);
	    	    	}
	    		}
	    		else
	    		{
	    			ApplicationCelreport.setLocale(language);
	    		}
	    		
	    	} catch (IOException e) {
	    		e.printStackTrace();
	    		errorDescription = TIMEOUT_ERROR;
	    	} catch (ErrorException e) {
				e.printStackTrace();
				errorDescription = e.getDescription();
			} 
			return errorDescription;
		}
		
		@Override
        protected void onPostExecute(String errorDescription) {
			super.onPostExecute(errorDescription);
			// A logged-in user reaches the main screen even when the update failed, and no error
			// is shown.
			boolean loggedId = checkIfUserIsAlreadyLogged(); 
			if(loggedId){
				startActivity(new Intent(getBaseContext(), ActivityCelreport.class));
			} else if (errorDescription != null){
				// An IOException shows the offline message from resources. Any other error shows
				// the server's own description.
				if(errorDescription.compareTo(TIMEOUT_ERROR) == 0){
					 UiUtils.showDialogWithError(ActivitySplashScreen.this, getString(R.string.resource_alr_offline), null);
				} else {
					 UiUtils.showDialogWithError(ActivitySplashScreen.this, errorDescription, null);
				}
			} else {
				maybeStartMainActivity();
			}
		}
			 
	}
}
