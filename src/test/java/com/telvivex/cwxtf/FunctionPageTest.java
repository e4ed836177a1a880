/*
 * Taps MainActivity's ball with synthetic touches and follows the intent it fires into a
 * DaldaRaFullScreenActivity built from that same intent. The page's WebView only records the URL
 * it is given, so no server is needed to check how the account and role values turn into the page
 * address. A single tap or a drag must start nothing.
 */
package com.telvivex.cwxtf;

import static com.telvivex.cwxtf.TestSupport.floatButton;
import static com.telvivex.cwxtf.TestSupport.tap;
import static com.telvivex.cwxtf.TestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldara.views.DaldaRaFloatDialog;
import com.daldara.views.activitys.DaldaRaFullScreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A tap on the ball that MainActivity shows opens DaldaRaFullScreenActivity. */
@RunWith(RobolectricTestRunner.class)
public class FunctionPageTest {

	private MainActivity activity;
	private DaldaRaFloatDialog dialog;
	private ImageView ball;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = (DaldaRaFloatDialog) ShadowDialog.getLatestDialog();
		ball = floatButton(dialog);
	}

	@Test
	public void secondTapOpensFunctionPageForAccountAndRole() {
		// The expected URL shows the argument order: token, package id, user id, role id, role
		// name, server id, server name.
		dialog.refreshFloat("tok 1", "pkg", "user7", "role9", "Role Name", "s1", "Server & One");
		tap(ball);
		// The first tap starts nothing, as firstTapAndDragOpenNothing checks; only the second
		// opens the page.
		tap(ball);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DaldaRaFullScreenActivity.class.getName(),
				intent.getComponent().getClassName());
		assertEquals(6, intent.getIntExtra("FUNCTION_CODE", 0));

		DaldaRaFullScreenActivity page = Robolectric.buildActivity(
				DaldaRaFullScreenActivity.class, intent).setup().get();
		assertEquals(page.getString(R.string.daldara_function_title),
				((TextView) page.findViewById(R.id.daldara_function_title)).getText().toString());
		WebView webView = (WebView) page.findViewById(R.id.daldara_function_webview);
		// Host and port come from the daldara_server_url resource that MainActivity set.
		// appendQueryParameter encodes the space in "tok 1" as %20 and the & in "Server & One" as
		// %26, and the pairs keep buildUrl's argument order.
		assertEquals("http://localhost:8765/function?function_code=6&access_token=tok%201"
				+ "&user_id=user7&package_id=pkg&role_id=role9&role_name=Role%20Name"
				+ "&server_id=s1&server_name=Server%20%26%20One",
				shadowOf(webView).getLastLoadedUrl());

		page.findViewById(R.id.daldara_function_bt_close).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void firstTapAndDragOpenNothing() {
		tap(ball);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Down, a move of 100 by 180 pixels, then up makes a drag, which must not count as the
		// second tap either.
		touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
		touch(ball, MotionEvent.ACTION_MOVE, 120, 200);
		touch(ball, MotionEvent.ACTION_UP, 120, 200);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
