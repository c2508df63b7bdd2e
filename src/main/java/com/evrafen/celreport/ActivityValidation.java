/*
 * Lets the user type a validation code and send it to the server through
 * JsonManager.userValidation, along with the mobile number stored in default shared preferences.
 * The submit button is enabled only while the field holds exactly MAX_VALIDATION_CODE_LENGHT
 * characters, and longer input is cut back to that length. While the screen is resumed, a
 * broadcast with INTENT_ACTION_SHARE_CODE fills the field from INTENT_EXTRA_CODE, and that text
 * goes through the same length check. ValidateTask shows a progress dialog and sends the request
 * off the main thread. On success it stores KEY_LOGGED_IN as true, opens ActivityCelreport and
 * closes this screen; on failure it shows the returned text in an error dialog.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.constants.ConstantsSharedPrefs;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.utils.UiUtils;

import java.io.IOException;

import pt.vodafone.netreport.R;

public class ActivityValidation extends Activity {
	public static final String INTENT_ACTION_SHARE_CODE = "com.waterdogmobile.celreport.INTENT_ACTION_SHARE_CODE";
	public static final String INTENT_EXTRA_CODE = "com.waterdogmobile.celreport.INTENT_EXTRA_CODE";

	private EditText mEditText;
	private Button mButtonSubmit;
	private ProgressDialog mDialog;
	private String mLocale;

	/**
	 * Registered only between onResume and onPause, so a code broadcast while the screen is paused
	 * is not received. Setting the text fires mTextEditorWatcher, which decides whether submit
	 * becomes enabled.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String code = intent.getStringExtra(INTENT_EXTRA_CODE);
			mEditText.setText(code);
		}
	};
	private final TextWatcher mTextEditorWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			final String actualText = s.toString();
			// The button state is decided on the untrimmed text, so an overlong entry first
			// disables it. The setText below then fires this watcher again with exactly the limit,
			// which enables it again.
			if (actualText.length() == ConstantsApplication.MAX_VALIDATION_CODE_LENGHT) {
				mButtonSubmit.setEnabled(true);
			} else {
				mButtonSubmit.setEnabled(false);
			}
			// Trimming calls setText, which re-enters afterTextChanged with the shortened text.
			// The recursion stops there because that text is no longer over the limit.
			if (actualText.length() > ConstantsApplication.MAX_VALIDATION_CODE_LENGHT) {
				mEditText.setText(actualText.substring(0, ConstantsApplication.MAX_VALIDATION_CODE_LENGHT));
				// Puts the cursor after the last kept character so typing continues at the end.
				mEditText.setSelection(mEditText.getText().length());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLocale = ApplicationCelreport.getLocale();
		setContentView(R.layout.activity_validation);
		// Looks views up, so it must run after setContentView. It also assigns mButtonSubmit and
		// mEditText, which the watcher and the receiver use.
		fillViewsWithResources();
	}

	@Override
	protected void onResume() {
		super.onResume();

		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_ACTION_SHARE_CODE);
		registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	protected void onPause() {
		// Pairs with the registration in onResume; unregistering a receiver that is not registered
		// throws an IllegalArgumentException.
		unregisterReceiver(mBroadcastReceiver);
		super.onPause();
	}

	private void fillViewsWithResources() {

		final TextView textView = (TextView) findViewById(R.id.insert_validation_code);
		textView.setText(getString(R.string.resource_lbl_validation));

		mButtonSubmit = (Button) findViewById(R.id.button_submit);
		mButtonSubmit.setText(R.string.resource_btn_submit);
		// Starts disabled because the field is empty; only the watcher enables it.
		mButtonSubmit.setEnabled(false);

		mEditText = (EditText) findViewById(R.id.edittext_validate_code);
		mEditText.setHint(getString(R.string.resource_lbl_validation_field));
		mEditText.addTextChangedListener(mTextEditorWatcher);
	}

	public void onClick(View v) {
		// Only the submit button starts validation; any other view passed here is ignored.
		if (v.getId() == R.id.button_submit) {
			new ValidateTask().execute();
		}
	}

	/**
	 * Returns null on success or a message for the error dialog, and onPostExecute branches on
	 * that.
	 */
	private class ValidateTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			mDialog = ProgressDialog
					.show(ActivityValidation.this, "", getString(R.string.loading), true);
		}

		@Override
		protected String doInBackground(Void... params) {

			final SharedPreferences sharedPrefs = PreferenceManager
					.getDefaultSharedPreferences(ActivityValidation.this);
			// This is null when no mobile number has been saved, and it is passed to the request
			// unchanged.
			final String mobileNumber = sharedPrefs.getString(
					ConstantsSharedPrefs.KEY_MOBILE_NUMBER, null);

			final EditText codeEditText = (EditText) findViewById(R.id.edittext_validate_code);

			final String validationCode = codeEditText.getText().toString();

			final JsonManager jsonManager = new JsonManager();

			try {

				jsonManager.userValidation((ApplicationCelreport) getApplication(),
						mobileNumber, validationCode);

			} catch (IOException e) {
				e.printStackTrace();
				// An exception with no message still has to come back as a failure.
				return e.getMessage() != null ? e.getMessage() : getString(R.string.resource_alr_offline);

			} catch (ErrorException e) {
				e.printStackTrace();
				// The server error's description becomes the text shown in the error dialog.
				return e.getDescription();

			}

			// A null result tells onPostExecute that validation succeeded.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismissed before branching, so the dialog closes on both success and failure.
			mDialog.dismiss();

			if (result != null) {
				UiUtils.showDialogWithError(ActivityValidation.this,
						result, null);
			} else {
				final SharedPreferences sharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(ActivityValidation.this);
				final SharedPreferences.Editor editor = sharedPrefs.edit();
				editor.putBoolean(ConstantsSharedPrefs.KEY_LOGGED_IN, true);
				// commit writes synchronously, so the logged-in flag is stored before the next
				// screen starts.
				editor.commit();
				startActivity(new Intent(ActivityValidation.this,
						ActivityCelreport.class));
				// Removes this screen from the back stack, so Back from ActivityCelreport does not
				// return to validation.
				finish();
			}
		}
	}
}
