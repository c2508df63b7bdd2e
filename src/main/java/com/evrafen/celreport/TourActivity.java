/*
 * Shows a guided tour as a web page with JavaScript enabled, whose URL comes from default shared
 * preferences under a key built from the current locale and the user's permission level. For
 * locale "en", advanced permissions give the key "tour_en_vip" and any other permission gives
 * "tour_en_novip"; a missing key yields an empty URL. A WebViewClient hides the progress bar and
 * shows the web view once a page finishes. When the device is offline, a centered localized toast
 * appears and no page is loaded.
 */
package com.evrafen.celreport;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.utils.NetworkUtils;

import pt.vodafone.netreport.R;

public class TourActivity extends Activity {

	private String mLang;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ApplicationCelreport appContext = ((ApplicationCelreport) getApplicationContext());
		mLang = ApplicationCelreport.getLocale();

		setContentView(R.layout.activity_tour);

		final WebView webView = (WebView) findViewById(R.id.webview);
		webView.setBackgroundColor(Color.parseColor("#191919"));

		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.loader);
		boolean isVip = appContext.getPermissions().equalsIgnoreCase(
				ConstantsApplication.PERMISSIONS_ADVANCED);
		String tagVip = "";
		if (isVip) {
			tagVip = "_vip";
		} else {
			tagVip = "_novip";
		}
		String tourUrlKey = "tour_" + mLang + tagVip;
		String url = PreferenceManager.getDefaultSharedPreferences(
				appContext).getString(tourUrlKey, "");
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs only after loadUrl, so when offline neither view changes state.
				progressBar.setVisibility(View.INVISIBLE);
				webView.setVisibility(View.VISIBLE);
			}
		});

		if (!NetworkUtils.isOnline(this)) {
			String messageOffline = ApplicationCelreport.getDatabaseManager().getResourcesByLang(ApplicationCelreport.getLocale(),
					ConstantsApplication.RESOURCE_OFFLINE);
			Toast toast = Toast.makeText(this,
					messageOffline, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			webView.loadUrl(url);
		}

	}
}
