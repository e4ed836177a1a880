package com.telvivex.cwxtf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.io.IOException;
import java.net.Socket;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: real time under the paused main looper, touches on the ball, and the
 * account server's stand-in.
 */
final class TestSupport {

	private TestSupport() {
	}

	/** Waits in real time, idling the main looper every 50 ms as a device would. */
	static void waitAndIdle(long millis) throws InterruptedException {
		// The main looper is paused, so posted and delayed work runs only on idle, while worker
		// threads run in real time.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ImageView floatButton(Dialog dialog) {
		return (ImageView) dialog.findViewById(R.id.daldara_floatButton);
	}

	/** The resource id that the ball's image was set from, 0 when it has none. */
	static int imageOf(ImageView floatButton) {
		// A ball with no image gives 0 instead of passing a null drawable to shadowOf.
		return floatButton.getDrawable() == null ? 0
				: shadowOf(floatButton.getDrawable()).getCreatedFromResId();
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0, and no meta keys are set.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	static void tap(View view) {
		touch(view, MotionEvent.ACTION_DOWN, 20, 20);
		touch(view, MotionEvent.ACTION_UP, 20, 20);
	}

	/** How far the view's last animation moves it sideways, the given ms after it starts. */
	static float animatedX(View view, long time) {
		Animation animation = view.getAnimation();
		// Initialised with the view's size and started at 0, so time means ms since the animation
		// began.
		animation.initialize(view.getWidth(), view.getHeight(), 0, 0);
		animation.setStartTime(0);
		Transformation transformation = new Transformation();
		animation.getTransformation(time, transformation);
		float[] values = new float[9];
		transformation.getMatrix().getValues(values);
		// The horizontal translation in px, e.g. -40 for a tucked ball.
		return values[Matrix.MTRANS_X];
	}

	/** Starts stubs/ as the README does, on the port of the app's server setting. */
	static Process startAccountServer() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		int port = Uri.parse(context.getString(context.getResources().getIdentifier(
				"daldara_server_url", "string", context.getPackageName()))).getPort();
		// The path is relative, so tests must run from the project's root.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/DaldaRaAccountServer.java", String.valueOf(port)).inheritIO().start();
		// Polls until the port accepts: 300 tries 100 ms apart, about 30 s, then kills the process
		// and rethrows.
		for (int tries = 1;; tries++) {
			try (Socket socket = new Socket("localhost", port)) {
				return server;
			} catch (IOException e) {
				if (tries == 300) {
					server.destroy();
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}
}
