package com.daldara.views.activitys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.daldara.tools.DaldaRaWebApi;

/**
 * The full-screen function page: shows the account server's page for the FUNCTION_CODE and the
 * account and role extras that started it.
 */
public class DaldaRaFullScreenActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resolved by name in the app's package at run time; a missing resource gives 0 and fails
		// here.
		setContentView(getResources().getIdentifier("daldara_function_view",
				"layout", getPackageName()));

		findViewById(getResources().getIdentifier("daldara_function_bt_close",
				"id", getPackageName())).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});

		WebView webView = findViewById(getResources().getIdentifier(
				"daldara_function_webview", "id", getPackageName()));
		// The address comes from the singleton, so the app must have called setServerUrl first.
		webView.loadUrl(DaldaRaWebApi.getInstance().daldaraFunctionUrl(
				getIntent().getExtras()));
	}
}
