package com.evrafen.celreport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;

import pt.vodafone.netreport.R;

/**Creates layout for register page*/
public class ActivityRegister extends Activity {
	private int mMinNumberDigits;
	private int mMaxNumberDigits;
	private String mCountryPrefix;
	private String mWrongSimCard;
	private DatabaseManager mDatabaseManager;
	private EditText mPhoneNumber;
	private boolean deviceCanRunApp = false;
	private ProgressDialog mDialog;
	private boolean mWaitingForGetUpdatesTask = false;
	private boolean mFirstGetUpdatesAlreadyDone = false;
	private int mNumberOfTimesDidUpdate = 0;

	/**Allows to listen changes in registration formulary in order to update and enable positive button appropriately*/
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
        @Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		} 
        
        /**
         * Called when the telephone number has been changed in the formulary
         */
        @Override
        public void afterTextChanged(Editable s) {
        	Button button = (Button) findViewById(R.id.button_submit);
        	
        	// setText(mWrongSimCard) below triggers this watcher again; this check stops that
        	// change from being reprocessed.
        	if (s.toString().compareTo(mWrongSimCard) != 0) {
        		if(deviceCanRunApp) {
        			String actualText = s.toString();
//        			If user tries to remove the country prefix we change the edittext for the prefix itself
        			if(actualText.length() < mCountryPrefix.length()) {
        				mPhoneNumber.setText(mCountryPrefix);
        			} else {
//        				If user tries to edit the prefix of the country, the prefix is restored
        				if(!actualText.startsWith(mCountryPrefix)) {
        					// setText here and at the prefix reset also triggers this watcher
        					// again. The nested call returns without changes once the text starts
        					// with the prefix. A text of the prefix's length keeps no digits.
        					mPhoneNumber.setText(mCountryPrefix + actualText.substring(Math.min(mCountryPrefix.length() + 1, actualText.length())));
        				} 
        			}
            		mPhoneNumber.setSelection(mPhoneNumber.getText().length());
            		// The button is enabled only when prefix plus digits is within range. For
            		// example, a 4 character prefix with 9 to 9 digits accepts exactly 13
            		// characters.
            		if (s.toString().length() >= (mCountryPrefix.length() + mMinNumberDigits) && s.toString().length() <= (mCountryPrefix.length() + mMaxNumberDigits)) {
    					button.setEnabled(true);
    				} else {
    					button.setEnabled(false);
    				}
        		} else {
        			// Switching to plain text input lets the warning message be shown in the
        			// field.
        			mPhoneNumber.setInputType(InputType.TYPE_CLASS_TEXT);
        			mPhoneNumber.setText(mWrongSimCard);
        		}        		
        	}
        }
    };

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	mDatabaseManager = ApplicationCelreport.getDatabaseManager();
    	
    	/******** CHECK IF USER PREVIOUSLY INTRODUCED CELL PHONE NUMBER **********/
		/* If mobile number is stored it means User has already entered it and can proceed with the use of the application */
		boolean mobileNumberAlreadyIntroduced = checkIfUserAlreadyIntroducedMobileNumber();

		mFirstGetUpdatesAlreadyDone = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(ConstantsSharedPrefs.KEY_ALREADY_DID_FISRT_GET_UPDATES, false);
		// Registration is skipped only when a number is stored and the first update has completed.
		if(mobileNumberAlreadyIntroduced && mFirstGetUpdatesAlreadyDone) {
			// This activity is not finished here, and the layout below is still built.
			startActivity(new Intent(this, ActivityValidation.class));
		} else {
			// Otherwise stale user data is cleared. Setting the flag makes a successful
			// registration go straight to validation.
			mDatabaseManager.cleanUserDataFromDatabase();
			mFirstGetUpdatesAlreadyDone = true;
		}
		
        setContentView(R.layout.activity_register);
        mPhoneNumber = (EditText) findViewById(R.id.edittext_phone_number);
        fillViewsWithResources();
        fillCountryPrefixInEditText();
    }
    
    /**Fills all texts in this activity with resources in the appropriate language*/
    private void fillViewsWithResources() {
    /**Wrong sim card availability message, shown when user does not have a SIM CARD compatible with the application*/
    	mWrongSimCard = getString(R.string.resource_err_wrong_sim_card);

    	TextView textRegistration = (TextView) findViewById(R.id.report_sent_text);
    	textRegistration.setText(getString(R.string.resource_lbl_registration));

    	Button buttonSubmit = (Button) findViewById(R.id.button_submit);
    	buttonSubmit.setText(getString(R.string.resource_btn_submit));
    }
    
	/**
	 * Check if there is Mobile number saved in Shared Preferences,
	 * if this is the case it means the user has already register
	 * @return true if user has introduced telephone number previously, otherwise returns false
	 */
	private boolean checkIfUserAlreadyIntroducedMobileNumber() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String mobileNumber = sharedPreferences.getString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);
		return mobileNumber != null;
	}
    
    /**
     * Method called when positive button is pressed(Confirm Phone number).
     * An alert is shown with user phone number for confirmation
     */
    public void onClick(View v) {
    	if(v.getId() == R.id.button_submit) {
    		String number = mPhoneNumber.getText().toString();
    		// The number shown, saved and sent never includes the country prefix.
    		number = number.substring(mCountryPrefix.length());

    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		// "{tel}" is replaced by the number, and literal backslash-n sequences become spaces.
    		String textMessage = getString(R.string.resource_alr_sms).replace("{tel}", number).replaceAll("\\\\n", " ");
    		String stringYes = getString(R.string.resource_btn_yes);
    		String stringNo = getString(R.string.resource_btn_no);
    		
    		builder
    				.setMessage(textMessage)
    				.setCancelable(false)
    				.setPositiveButton(stringYes, new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,	int id) {
    						/***Asynchronous call to register telephone number in application server*/
    						new RegisterTask().execute();
    					}
    				})
    				.setNegativeButton(stringNo, null);
    		AlertDialog alert = builder.create();
    		alert.show();
    	}
	}

	/**
	 * After user register its mobile number it is saved in sharedPreferences
	 */
	private void saveMobileNumberInSharedPrefs() {
		String number = mPhoneNumber.getText().toString();
		number = number.substring(mCountryPrefix.length());
		/* Save the mobile number in SharedPreferences for future validation */
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(ConstantsSharedPrefs.KEY_MOBILE_NUMBER, number);
		editor.commit();
	}

    /**Fills Edittext where user will insert telephone number with country prefix*/
    private void fillCountryPrefixInEditText() {
    	int mmcCountry = detectMmcCountry();
		findCountryPrefixAndNumberOfDigits(mmcCountry);
		
		if(deviceCanRunApp) {
			mPhoneNumber.setText(mCountryPrefix);
		} else {
			Button button = (Button) findViewById(R.id.button_submit);
			button.setEnabled(false);
			
			mPhoneNumber.setText(mWrongSimCard);
		}
		// The listener is attached after the initial setText, so filling the prefix or warning
		// does not run the watcher.
		mPhoneNumber.addTextChangedListener(mTextEditorWatcher);
		mPhoneNumber.setSelection(mPhoneNumber.getText().length());
    }
    
    /**
     * Finds country prefix and minimum/maximum number of digits accepted in cell phone number given the mmcCountry code
     * @param mmcCountry country code of the mobile operator
     */
    private void findCountryPrefixAndNumberOfDigits(int mmcCountry) {
    	Resources res = getResources();
		// These four arrays are parallel: index i in mmcs selects the digit limits and prefix at
		// the same index.
		TypedArray mmcs = res.obtainTypedArray(R.array.mmcs);
    	TypedArray minNumberDigits = res.obtainTypedArray(R.array.min_number_digits);
    	TypedArray maxNumberDigits = res.obtainTypedArray(R.array.max_number_digits);
    	TypedArray countriesPrefix = res.obtainTypedArray(R.array.countries_prefix);
		boolean foundMmcInList = false;
		for (int i = 0; i < mmcs.length(); i++) {
			int mmcCountryI = mmcs.getInt(i, 0);
			if(mmcCountry == mmcCountryI) {
				foundMmcInList = true;
				mMinNumberDigits = minNumberDigits.getInt(i, 0);
				mMaxNumberDigits = maxNumberDigits.getInt(i, 0);
				mCountryPrefix = countriesPrefix.getString(i);
				break;
			} 
		}
		mmcs.recycle();
		minNumberDigits.recycle();
		maxNumberDigits.recycle();
		countriesPrefix.recycle();
		
		// detectMmcCountry may have set deviceCanRunApp to true. An MCC not in the list
		// overrides that, and the prefix and limits stay unset.
		if(!foundMmcInList) {
			deviceCanRunApp = false;
		}
    }
    
    /**Detects the mmc of the Mobile Operator and stores if the device is compatible with the application*/
    private int detectMmcCountry() {
		TelephonyManager telephonymanager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    	String mmc = null;
    	if(telephonymanager.getSimState() == TelephonyManager.SIM_STATE_READY) {
    		// getSimOperator returns MCC+MNC, and the first three digits are the country code. It
    		// is only read when the SIM is ready.
    		mmc = telephonymanager.getSimOperator().substring(0, 3); //String mcc+mnc
    	}
    	// 0 is returned when no SIM is ready, and deviceCanRunApp is left false.
    	int mmcCountryInt = 0;
    	if(mmc != null) {
    		mmcCountryInt = Integer.parseInt(mmc);
    		deviceCanRunApp = true;
    	} else {
    		deviceCanRunApp = false;
    	}
    	return mmcCountryInt;
    }

	/**
	 * Asynchronous task to register the users telephone number in application server
	 *
	 */
    private class RegisterTask extends AsyncTask<Void, Void, String> {
    	/**
    	 * The server reply is compared as text. Any other value is treated as an error message.
    	 */
    	final String SUCCESS = "true";
    	@Override
    	protected void onPreExecute() {
    		mDialog = ProgressDialog.show(ActivityRegister.this, "", getString(R.string.loading), true);
    	}

    	@Override
    	protected String doInBackground(Void... params) {
    		String number = mPhoneNumber.getText().toString();
    		number = number.substring(mCountryPrefix.length());
    		JsonManager jsonManager = new JsonManager();
    		String result;
    		try {
    			result = jsonManager.userRegistration(getBaseContext(), number).toString();
    		} catch (IOException e) {
    			e.printStackTrace();
    			// The offline message becomes the result, so onPostExecute shows it as the error.
    			result = getString(R.string.resource_alr_offline);
    		} catch (ErrorException e) {
    			e.printStackTrace();
    			result = e.getDescription();
    		}
    		return result;
    	}

    	@Override
    	protected void onPostExecute(String result) {
    		// Error descriptions and the offline text all reach here and are shown to the user.
    		if(result.compareTo(SUCCESS) != 0) {
    			mDialog.dismiss();
    			UiUtils.showDialogWithError(ActivityRegister.this, result, null);
    		} else {
    			saveMobileNumberInSharedPrefs();
    			
    			if (mFirstGetUpdatesAlreadyDone) {
    				mDialog.dismiss();
    				saveMobileNumberInSharedPrefs();
    				startActivity(new Intent(getBaseContext(), ActivityValidation.class));
    				ActivityRegister.this.finish();
    			} else {
    				// A new update request is started only after more than three attempts, and the
    				// attempt count is reset first.
    				if(mNumberOfTimesDidUpdate > 3) {
    					mNumberOfTimesDidUpdate = 0;
    					new GetUpdatesTask().execute();
    				}
    				// When GetUpdatesTask finishes successfully, it opens validation because of
    				// this flag.
    				mWaitingForGetUpdatesTask = true;
    			}
    		}
    	}
    }
    
    /**
     * Asynchronous task that requests the updates from the application server,
     * retrying on timeout up to a few times before showing an error.
     */
    private class GetUpdatesTask extends AsyncTask<Void, Void, String> {
    	private final String TIMEOUT_ERROR		= "TIMEOUT_ERROR";
    	
    	@Override
    	protected String doInBackground(Void... params) {
    		// Each attempt, including retries, is counted.
    		mNumberOfTimesDidUpdate++;
    		JsonManager jsonManager = new JsonManager();
    		String error = null;
    		try {
    			jsonManager.getUpdates((ApplicationCelreport) getApplication());
    		} catch (IOException e) {
    			e.printStackTrace();
    			error = TIMEOUT_ERROR;
    		} catch (ErrorException e) {
    			e.printStackTrace();
    			error = e.getDescription();
    		}
    		// null means the updates were fetched successfully.
    		return error;
    	}
    	
    	@Override
    	protected void onPostExecute(String error) {
    		super.onPostExecute(error);
    		if(error != null) {
    			if(error.compareTo(TIMEOUT_ERROR) == 0) {
    				// Timeouts are retried until the count passes 3. After a reset to 0, that is
    				// four attempts. Other errors are shown immediately without a retry.
    				if(mNumberOfTimesDidUpdate > 3) {
    					dismissProgressdialog();
    					UiUtils.showDialogWithError(ActivityRegister.this, getString(R.string.resource_alr_offline), null);
    				} else {
    					new GetUpdatesTask().execute();
    				}
    			} else {
    				dismissProgressdialog();
    				UiUtils.showDialogWithError(ActivityRegister.this, error, null);
    			}
    		} else {
    			mFirstGetUpdatesAlreadyDone = true;
    			// Validation is opened only if registration already succeeded and is waiting for
    			// this task.
    			if(mWaitingForGetUpdatesTask) {
    				dismissProgressdialog();
    				startActivity(new Intent(getBaseContext(), ActivityValidation.class));
    			}
    		}
    	}
    	
    	private void dismissProgressdialog() {
    		if(mDialog != null) {
    			mDialog.dismiss();			
    		}	
    	}
    }
}
