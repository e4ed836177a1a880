/*
 * Shows a small draggable floating ball in its own non-focusable dialog window, pinned to the left
 * or right screen edge. Dragging moves the window, releasing it snaps it to the nearer edge and
 * restarts a countdown. A background timer posts ticks to a Handler that fade the ball and finally
 * slide it half off the edge. A tap on the visible ball opens a full-screen activity with the
 * session values given to refreshFloat. onCreate also asks the web API about the phone and may
 * swap the ball's icon.
 */
package com.daldara.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.daldara.interfaces.DaldaRaWebResult;
import com.daldara.tools.DaldaRaWebApi;
import com.daldara.views.activitys.DaldaRaFullScreenActivity;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DaldaRaFloatDialog extends Dialog {

	private Activity activity;

	private WindowManager.LayoutParams params;
	private float initialTouchX;
	private float initialTouchY;

	/**
	 * Counts ACTION_DOWNs since the ball was last tucked. The first down only slides the ball back
	 * out, and a tap opens the full-screen page only once this reaches 2.
	 */
	private int secondTouchOnFloatView = 0;

	private Point windowSize = new Point();

	private Timer timer;
	private int timeCount = 8;
	private String accessToken = "";
	
	private String packageId = "0";
	private String jhUserId = "0";
	private String roleId = "0";
	private String roleName = "0";
	private String serverId = "0";
	private String serverName = "0";

	private View view;

	/**
	 * Vertical distance between the window's y parameter and where the view actually sits on
	 * screen. It is subtracted while dragging so the ball stays under the finger.
	 */
	private int Y_PianYi = 0;

	private ImageView floatButton;

	private int jh_x;
	private float jh_y;

	/**
	 * x == 1 pins the ball to the left edge and any other value pins it to the right. y is a
	 * fraction of screen height: 0.3 on a 1920 px screen gives params.y 576.
	 */
	public DaldaRaFloatDialog(Activity activity, int x, float y) {
		super(activity, activity.getResources().getIdentifier(
				"DaldaRa_Dialog", "style", activity.getPackageName()));
		this.activity = activity;
		this.jh_x = x;
		this.jh_y = y;
	}

	/**
	 * The first tick comes after 1500 ms and then every 50 ms. Starting from 20, tick 19 lands at
	 * about 2400 ms and triggers the tuck. The ticks go through the handler so the view changes
	 * run on the handler's thread, not the timer's.
	 */
	private void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timeCount = 20;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.arg1 = 0;
				handler.sendMessage(msg);
			}
		}, 1500, 50);
	}

	public void setAccessToken(String AccessToken) {
		this.accessToken = AccessToken;
	}

	/**
	 * Uses floatButton, which is only set in onCreate, so this must be called after the dialog has
	 * been created.
	 */
	public void refreshFloat(String accessToken, String packageId,
			String jhUserId, String roleId, String roleName, String serverId,
			String serverName) {
		this.accessToken = accessToken;
		this.packageId = packageId;
		this.jhUserId = jhUserId;
		this.roleId = roleId;
		this.roleName = roleName;
		this.serverId = serverId;
		this.serverName = serverName;
		floatButton.setImageResource(activity.getResources().getIdentifier(
				"daldara_float_hongbao", "drawable", activity.getPackageName()));
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏虚拟按键，并且全屏
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		view = LayoutInflater.from(activity).inflate(
				activity.getResources().getIdentifier("daldara_float_dialog",
						"layout", activity.getPackageName()), null);
		setContentView(view);
		floatButton = findViewById(activity.getResources()
				.getIdentifier("daldara_floatButton", "id",
						activity.getPackageName()));

		// Empty, but it makes the ball clickable, so it takes the DOWN that onTouch leaves and keeps
		// getting MOVE and UP.
		floatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 拖动悬浮球并在点击时打开全屏页面
		floatButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				floatButton.getBackground().setAlpha(200);

				boolean isClick = false;

				switch (event.getAction()) {

				// 手指按下
				case MotionEvent.ACTION_DOWN:

					// Runs only on the first down after a tuck. It animates the view from its
					// tucked offset (-40 on the left, width - 30 on the right) back to 0.
					secondTouchOnFloatView++;

					if (secondTouchOnFloatView < 2) {
						if (params.x <= windowSize.x / 2) {
							AnimationSet set = new AnimationSet(true);
							TranslateAnimation translate = new TranslateAnimation(
									-40, 0, 0, 0);
							set.setDuration(100);
							set.addAnimation(translate);
							set.setFillAfter(true);
							view.startAnimation(set);
						} else {
							AnimationSet set = new AnimationSet(true);
							TranslateAnimation translate = new TranslateAnimation(
									view.getWidth() - 30, 0, 0, 0);
							set.setDuration(100);
							set.addAnimation(translate);
							set.setFillAfter(true);
							view.startAnimation(set);
						}
					}

					int[] view_coordinates = new int[2];
					view.getLocationOnScreen(view_coordinates);

					initialTouchX = event.getRawX();
					initialTouchY = event.getRawY();

					Y_PianYi = Math.abs(params.y - view_coordinates[1]);

					break;

					// 手指离开屏幕
				case MotionEvent.ACTION_UP:

					if (params.x <= windowSize.x / 2) {
						params.x = 0;
						getWindow().setAttributes(params);
					} else {
						params.x = windowSize.x;
						getWindow().setAttributes(params);
					}

					timeCount = 20;
					startTimer();

					// 设置第一次和最后一次触摸点的移动距离小于10，表示未移动
					if (Math.abs(event.getRawX() - initialTouchX) < 10
							&& Math.abs(event.getRawY() - initialTouchY) < 10) {

						Log.i("kxd", "button no移动");
						isClick = true;
						if (secondTouchOnFloatView >= 2) {
							Intent intent = new Intent();
							Bundle bundle = new Bundle();
							bundle.putInt("FUNCTION_CODE", 6);
							bundle.putString("DaldaRa_AccessToken", accessToken);
							bundle.putString("DaldaRa_JH_UserId", jhUserId);
							bundle.putString("DaldaRa_PackageId", packageId);
							bundle.putString("DaldaRa_Role_Id", roleId);
							bundle.putString("DaldaRa_Role_Name", roleName);
							bundle.putString("DaldaRa_Server_Id", serverId);
							bundle.putString("DaldaRa_Server_Name", serverName);
							intent.putExtras(bundle);
							intent.setClass(activity,
									DaldaRaFullScreenActivity.class);
							activity.startActivity(intent);
							activity.overridePendingTransition(0, 0);
						}

					} else {
						Log.i("kxd", "button已移动");
						isClick = true;
					}

					break;

					// 手指移动
				case MotionEvent.ACTION_MOVE:
					// Centres the ball on the finger. With raw y 800, view height 100 and Y_PianYi
					// 50, params.y becomes 800 - 50 - 50 = 700.
					params.x = (int) event.getRawX() - view.getWidth() / 2;
					params.y = (int) event.getRawY() - view.getHeight() / 2
							- Y_PianYi;
					// 更新悬浮球控件位置
					getWindow().setAttributes(params);
				default:
					break;
				}

				// Stays false on DOWN and MOVE, and becomes true on UP in both branches.
				return isClick;
			}
		});

		setCancelable(false);

		Window w = getWindow();
		params = w.getAttributes();
		params.format = PixelFormat.RGBA_8888;
		// NOT_TOUCH_MODAL lets touches outside the ball reach the activity behind it.
		// NOT_FOCUSABLE leaves key input with that activity.
		params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

		params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
		// With LEFT | TOP gravity, params.x and params.y are offsets from the top-left corner.
		// This is why 0 and windowSize.x mean the left and right edges.
		params.gravity = Gravity.LEFT | Gravity.TOP;

		Display d = w.getWindowManager().getDefaultDisplay(); // 为获取屏幕宽、高
		windowSize.x = d.getWidth();// 窗口的宽度
		windowSize.y = d.getHeight();// 窗口高度
		Log.d("kxd", "windowSize.x = " + windowSize.x);
		Log.d("kxd", "windowSize.y = " + windowSize.y);
		if (jh_x == 1) {
			params.x = 0;
		} else {
			params.x = windowSize.x;
		}
		params.y = (int) (windowSize.y * jh_y);
		w.setAttributes(params);

		startTimer();

		// Sends whichever access token is held when onCreate runs.
		startCheckPhone();

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Ticks still queued after a touch or the tuck cancelled the timer are dropped.
			if (msg.arg1 == 0 && timer != null && timeCount > 0) {
				timeCount--;
				// Each tick lowers alpha by 7 from 200; starting at timeCount 20, the first tick
				// gives 193 and tick 19 (timeCount 1) gives 67.
				floatButton.getBackground().setAlpha(200 - (20 - timeCount) * 7);

				// 倒计时快结束时将悬浮球半隐藏到屏幕边缘
				if (timeCount == 1) {
					// Slides the view 40 px past the left edge, or width - 30 px past the right
					// one. fillAfter keeps it there until the next down reverses the move.
					if (params.x <= windowSize.x / 2) {
						AnimationSet set = new AnimationSet(true);
						TranslateAnimation translate = new TranslateAnimation(0,
								-40, 0, 0);
						set.setDuration(500);
						set.addAnimation(translate);
						set.setFillAfter(true);
						view.startAnimation(set);
					} else if (params.x > windowSize.x / 2) {
						Log.d("kxd", "params.x 右" + view.getWidth());
						AnimationSet set = new AnimationSet(true);
						TranslateAnimation translate = new TranslateAnimation(0,
								view.getWidth() - 30, 0, 0);
						set.setDuration(500);
						set.addAnimation(translate);
						set.setFillAfter(true);
						view.startAnimation(set);
					}
					// Resetting the count makes the next touch only un-tuck the ball instead of
					// opening the page.
					secondTouchOnFloatView = 0;
					// Stops ticking; further messages already queued fail the timer != null check.
					timer.cancel();
					timer = null;
				}
			}
		}
	};

	private void startCheckPhone() {
		DaldaRaWebApi.getInstance().daldaraCheckPhone(accessToken, new DaldaRaWebResult() {
			
			@Override
			public void result(String res) {
				// A null or unparsable response, or one carrying an "error" or "ok" key, leaves
				// the current icon unchanged.
				if(res != null){
					try {
						JSONObject json = new JSONObject(res);
						if(!json.has("error") && !json.has("ok"))
						{
							// The thread of the web callback is not assumed to be the UI thread,
							// so the image change is posted to it.
							activity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									floatButton.setImageResource(activity.getResources().getIdentifier(
											"daldara_float_nobind", "drawable", activity.getPackageName()));
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}
		});
	}
}
