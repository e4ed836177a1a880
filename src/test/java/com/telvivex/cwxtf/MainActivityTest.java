/*
 * Checks the ball that MainActivity shows as DaldaRaFloatDialog(this, 1, 0.5f): where it starts,
 * the fade and tuck that follow when it is left alone, the slide back out on a press, and dragging
 * with a snap to the nearer side edge. Fade timings are waited out in real time with waitAndIdle.
 * Slide positions are sampled from the view's last Animation by animatedX rather than by running
 * it.
 */
package com.telvivex.cwxtf;

import static com.telvivex.cwxtf.TestSupport.animatedX;
import static com.telvivex.cwxtf.TestSupport.floatButton;
import static com.telvivex.cwxtf.TestSupport.imageOf;
import static com.telvivex.cwxtf.TestSupport.tap;
import static com.telvivex.cwxtf.TestSupport.touch;
import static com.telvivex.cwxtf.TestSupport.waitAndIdle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.daldara.views.DaldaRaFloatDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;
	private DaldaRaFloatDialog dialog;
	private ImageView ball;
	private Display display;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		dialog = (DaldaRaFloatDialog) ShadowDialog.getLatestDialog();
		ball = floatButton(dialog);
		display = activity.getWindowManager().getDefaultDisplay();
	}

	private int windowX() {
		return dialog.getWindow().getAttributes().x;
	}

	@Test
	public void startShowsBallOnLeftEdgeAtHalfHeight() {
		assertTrue(dialog.isShowing());
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		assertEquals(0, params.x);
		// Side 1 is the left edge at x 0, and 0.5f is the share of the display height, so a
		// 1000-pixel display gives y 500.
		assertEquals(display.getHeight() / 2, params.y);
		int passThrough = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		// Masking checks that both pass-through bits are set, whatever other flags the window has.
		assertEquals(passThrough, params.flags & passThrough);
		assertEquals(R.drawable.daldara_float_normal,
				shadowOf(ball.getBackground()).getCreatedFromResId());
	}

	@Test
	public void anotherXPutsBallOnRightEdge() {
		// Side 2 gives the right edge, x equal to the display width; 0.25f of a 1000-pixel height
		// gives y 250.
		DaldaRaFloatDialog right = new DaldaRaFloatDialog(activity, 2, 0.25f);
		right.show();
		assertEquals(display.getWidth(), right.getWindow().getAttributes().x);
		assertEquals((int) (display.getHeight() * 0.25f), right.getWindow().getAttributes().y);
	}

	@Test
	public void fadeLowersAlphaThenTucksAndNextPressOnlySlidesOut() throws Exception {
		waitAndIdle(1700);
		int alpha = ball.getBackground().getAlpha();
		// 200 - 19 * 7 = 67 is the fully faded alpha; 1.7 s in, the fade must have begun but not
		// finished.
		assertTrue("fading: " + alpha, alpha < 200 && alpha > 200 - 19 * 7);
		waitAndIdle(1500);
		assertEquals(200 - 19 * 7, ball.getBackground().getAlpha());
		// At 10000 ms the tuck animation has ended, leaving the ball shifted 40 pixels past the
		// edge.
		assertEquals(-40, animatedX(ball, 10000), 0.01);

		tap(ball);
		assertEquals(200, ball.getBackground().getAlpha());
		// The press puts alpha back to 200 and slides the ball from -40 back to 0, without opening
		// the page.
		assertEquals(-40, animatedX(ball, 0), 0.01);
		assertEquals(0, animatedX(ball, 10000), 0.01);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void pressWithTicksStillQueuedHoldsBallOutUntilRelease() throws Exception {
		// Sleeping without idling lets fade ticks pile up in the main looper. The idle after the
		// press runs them, yet the ball must stay opaque and out.
		Thread.sleep(3000);
		touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, ball.getBackground().getAlpha());
		assertEquals(0, animatedX(ball, 10000), 0.01);

		touch(ball, MotionEvent.ACTION_UP, 20, 20);
		// Release starts the fade again, which reaches 67 within 3.2 s.
		waitAndIdle(3200);
		assertEquals(200 - 19 * 7, ball.getBackground().getAlpha());
	}

	@Test
	public void dragMovesWindowAndReleaseSnapsToNearerEdge() throws Exception {
		int right = display.getWidth() * 3 / 4;
		touch(ball, MotionEvent.ACTION_DOWN, 20, 20);
		touch(ball, MotionEvent.ACTION_MOVE, right, 100);
		// During a move, the window's x is the touch x less half the ball width, which keeps the
		// ball centred under the finger.
		assertEquals(right - ball.getWidth() / 2, windowX());
		touch(ball, MotionEvent.ACTION_UP, right, 100);
		// Released at three quarters of the width, nearer the right side, the window snaps to x
		// equal to the display width.
		assertEquals(display.getWidth(), windowX());

		waitAndIdle(1700);
		assertTrue(ball.getBackground().getAlpha() < 200);

		// The second drag starts on a faded ball and ends at a quarter of the width, so the window
		// snaps back to x 0.
		touch(ball, MotionEvent.ACTION_DOWN, right, 100);
		touch(ball, MotionEvent.ACTION_MOVE, display.getWidth() / 4, 100);
		touch(ball, MotionEvent.ACTION_UP, display.getWidth() / 4, 100);
		assertEquals(0, windowX());
	}

	@Test
	public void refreshFloatShowsHongbao() {
		dialog.refreshFloat("token", "package", "user", "role", "Role", "server", "Server");
		assertEquals(R.drawable.daldara_float_hongbao, imageOf(ball));
	}
}
