/*
 * Starts MainActivity with a token extra so its ball asks the account server from stubs/ about a
 * bound phone, waits in real time, then reads the ball's image resource. The tests expect only an
 * account without a bound phone to change the image; a bound account, an unknown token or a failed
 * request leave it unset.
 */
package com.telvivex.cwxtf;

import static com.telvivex.cwxtf.TestSupport.floatButton;
import static com.telvivex.cwxtf.TestSupport.imageOf;
import static com.telvivex.cwxtf.TestSupport.startAccountServer;
import static com.telvivex.cwxtf.TestSupport.waitAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The phone-binding check that the ball makes when MainActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class CheckPhoneTest {

	private Process server;

	/**
	 * Waits for the process to exit after destroying it, so the next test does not start its
	 * server while this one still runs.
	 */
	@After
	public void stopServer() throws InterruptedException {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	private Dialog showBallFor(String accessToken) {
		Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("DaldaRa_AccessToken", accessToken)).setup();
		// Each call builds a new MainActivity, so the latest dialog is the ball it just showed.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void accountWithoutPhoneTurnsBallToNobind() throws Exception {
		server = startAccountServer();
		ImageView ball = floatButton(showBallFor("tok-unbound-1002"));
		// Gives the worker thread time to get its reply, and the main looper time to run what
		// follows from it.
		waitAndIdle(1500);
		assertEquals(R.drawable.daldara_float_nobind, imageOf(ball));
	}

	@Test
	public void boundAccountAndUnknownTokenLeaveImageAlone() throws Exception {
		server = startAccountServer();
		ImageView bound = floatButton(showBallFor("tok-bound-1001"));
		ImageView unknown = floatButton(showBallFor("tok-nobody"));
		waitAndIdle(1500);
		assertEquals(0, imageOf(bound));
		assertEquals(0, imageOf(unknown));
	}

	@Test
	public void noServerLeavesImageAlone() throws Exception {
		// No server is started here, so the request fails and its reply comes back as null.
		Dialog dialog = showBallFor("tok-unbound-1002");
		waitAndIdle(1500);
		assertTrue(dialog.isShowing());
		assertEquals(0, imageOf(floatButton(dialog)));
	}
}
