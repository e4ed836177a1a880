package com.telvivex.cwxtf;

import android.app.Activity;
import android.os.Bundle;

import com.daldara.tools.DaldaRaWebApi;
import com.daldara.views.DaldaRaFloatDialog;

/**
 * The app's start: shows the SDK's floating ball over itself.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before the ball is made, since its requests and the function page build URLs
		// from this address.
		DaldaRaWebApi.getInstance().setServerUrl(getString(getResources()
				.getIdentifier("daldara_server_url", "string", getPackageName())));

		DaldaRaFloatDialog floatDialog = new DaldaRaFloatDialog(this, 1, 0.5f);
		// the logged-in account's token, when the app is started with one
		String accessToken = getIntent().getStringExtra("DaldaRa_AccessToken");
		// Without the extra, the ball gets no token.
		if (accessToken != null) {
			floatDialog.setAccessToken(accessToken);
		}
		floatDialog.show();
	}
}
