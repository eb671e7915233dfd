/*
 * Hosts the game. On creation it starts the platform SDK and a license check, and it builds the
 * OpenGL view and loads the native game code in PizzaBoyNative only when the check allows access
 * or ends in an error. View setup runs 100 ms later on the UI thread; until it finishes, started
 * is false, so touch, pause and resume skip the game systems. The game surface is fixed at
 * 480x320, and the status button and text box overlays are placed by scaling 480x320 coordinates
 * to the screen. The public show and hide methods attach or detach those overlays, and text that
 * is entered goes to PizzaBoyNative.onTextInput.
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privelio.playcoreandroid.audio.AudioSystem;
import com.privelio.playcoreandroid.glview.GLView;
import com.privelio.playcoreandroid.glview.GLutil;
import com.privelio.playcoreandroid.glview.pc.PCGLView;
import com.privelio.playcoreandroid.touch.TouchSystem;
import com.privelio.playcoreandroid.translate.TranslateSystem;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;

import java.util.Timer;
import java.util.TimerTask;

import net.talveren.asdk.api.GreePlatform;

public class PizzaBoyActivity extends Activity {
  /*
   * Here the public key comes in the base64 encoded,
   * X.509 subjectPublicKeyInfo DER format.
   */
  public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
  // Generate 20 random bytes, and put them here.
  public static final byte[] SALT = new byte[20];

	/**
	 * Exactly one of glView and pcGlView is created in initViews; the lifecycle methods branch on
	 * whether glView is null.
	 */
	private GLView glView;
	private PCGLView pcGlView;
	private RelativeLayout rootLayout;
	/**
	 * Text box placement in screen pixels, computed once and reused each time the box is added
	 * again.
	 */
	private RelativeLayout.LayoutParams textInputParams;
	private EditText textInput;
	private Button statusButton;
	private Timer timer;
	/**
	 * Null until initViews runs; onBackPressed relies on that to fall back to normal back
	 * handling.
	 */
	private AlertDialog quitDialog;
	/**
	 * Last non-empty text that was submitted.
	 */
	private String inputText;
	/**
	 * Needed because the license answer, and so the views, can arrive after onResume has already
	 * run.
	 */
	private boolean started = false;
	private LicenseCallback licenseCallback = null;
	private LicenseChecker licenseChecker = null;

	/**
	 * Shows only the initial layout; the game views are built later from the license callback.
	 */
	public void onCreate(Bundle b) {
		super.onCreate(b);
		setContentView(R.layout.activity_pizza_boy);
		// The SDK is told about this activity before the license check starts.
		GreePlatform.activityOnCreate(this, false);
		initLicenseChecker();
	}

	private void initLicenseChecker() {
		String deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		licenseCallback = new LicenseCallback();
		licenseChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
				new AESObfuscator(SALT, getPackageName(), deviceId)),
				BASE64_PUBLIC_KEY);
		// Asynchronous; the outcome arrives on licenseCallback, which either starts the delayed
		// init or shows the buy dialog.
		licenseChecker.checkAccess(licenseCallback);
	}

	public void showBuyDialog() {
		// Not cancelable, so the user must pick a button; both finish the activity, and Buy first
		// opens the store page for this package.
		new AlertDialog.Builder(this)
				.setTitle("Application Not Licensed")
				.setCancelable(false)
				.setMessage("This application is not licensed. Please purchase it from Android Market")
				.setPositiveButton("Buy App",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent marketIntent = new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://market.android.com/details?id="
												+ getPackageName()));
								startActivity(marketIntent);
								finish();
							}
						})
				.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						}).create().show();
	}

	public void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void startDelayedInit() {
		// HACK make the game init after 100 ms
		TimerTask initTMT = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the timer's thread, so view creation is posted back to the UI
				// thread, the only thread allowed to build views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PizzaBoyActivity.this.initViews();
					}
				});
			}
		};
		timer = new Timer();
		timer.schedule(initTMT, 100);
	}

	private void initViews() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		PizzaBoyNative.lcdWidth = metrics.widthPixels;
		PizzaBoyNative.lcdHeight = metrics.heightPixels;
		// Scale factors relative to the 480x320 design size; for example, a 960x640 screen gives
		// lcdRateX 2.0 and lcdRateY 2.0. Dividing by a double keeps the fractional part.
		PizzaBoyNative.lcdRateX = PizzaBoyNative.lcdWidth / 480.0;
		PizzaBoyNative.lcdRateY = PizzaBoyNative.lcdHeight / 320.0;

		PizzaBoyNative.Load(this);

		rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);

		// A plain GLView is used when the EGL context can be kept across pauses; otherwise a
		// PCGLView is created.
		if (GLutil.canPreserveEGLContext()) {

			Log.d("PizzaBoyActivity", "Application WILL PreserveEGLContext");
			glView = new GLView(getApplication());
			glView.requestFocus();
			glView.setFocusableInTouchMode(true);
			GLutil.preserveEGLContext(glView);
		} else {
			Log.d("PizzaBoyActivity", "Application WONT PreserveEGLContext");
			pcGlView = createPcGlView();
		}

		// The surface buffer is 480x320 on every screen and is scaled by the system to fill the
		// view, while the overlays are scaled separately with the lcdRate factors.
		if (glView != null) {
			this.rootLayout.addView(glView);
			// Set ITS SIZE
			{
				// Set it always 480x320
				glView.getHolder().setFixedSize(480, 320);
			}
		} else {
			this.rootLayout.addView(pcGlView);
			// Set ITS SIZE
			{
				// Set it always 480x320
				pcGlView.getHolder().setFixedSize(480, 320);
			}
		}

		// Replaces the layout set in onCreate with the game layout.
		setContentView(rootLayout, rootlp);

		started = true;

		// Create ui elements
		createStatusBar();
		// These only build the widgets; nothing is attached until onShowStatusBar or
		// onShowTextInput is called.
		createTextInput();
		initQuitDialog();
	}

	/**
	 * Built once here and reused every time back is pressed.
	 */
	private void initQuitDialog() {
		// Exiting alert dialog
		// ==========================================================================================================//
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(TranslateSystem.areYouSure);
		builder.setMessage("You want to quit Pizza Boy");
		builder.setCancelable(true);
		builder.setPositiveButton(TranslateSystem.deleteBoxYes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						PizzaBoyActivity.this.onDestroy();

					}
				});
		// Cancel only dismisses the dialog.
		builder.setNegativeButton(TranslateSystem.deleteBoxCancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

					}
				});
		quitDialog = builder.create();
		// ==========================================================================================================//
	}

	/**
	 * Same focus setup that the GLView branch applies.
	 */
	private PCGLView createPcGlView() {
		PCGLView view = new PCGLView(getApplication());
		view.requestFocus();
		view.setFocusableInTouchMode(true);
		return view;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Touches reach the game only after the views exist; the event is passed on to the default
		// handler as well.
		if (started)
			TouchSystem.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onPause() {
		// Audio is paused even before startup; the GL view and the native loop are paused only
		// once they exist.
		AudioSystem.pause();
		if (started) {
			if (glView != null) {
				glView.onPause();
			} else {
				pcGlView.onPause();
			}
			PizzaBoyNative.stop();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (started) {
			// Unlike onPause, audio resumes only after startup.
			AudioSystem.resume();
			if (glView != null) {
				glView.onResume();
			} else {
				pcGlView.onResume();
			}
			PizzaBoyNative.start();
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {

		// For the License activity, must be before the kill
		licenseChecker.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());

		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("PizzaBoyActivity", "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onBackPressed() {
		Log.e("PizzaBoyActivity", "onBackPressed");
		// Until the game screen is up there is no quit dialog, and back leaves as usual.
		if (quitDialog != null)
			quitDialog.show();
		else
			super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		Log.e("PizzaBoyActivity", "onCreateContextMenu");
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
	}

	/**
	 * UI Elements are here
	 */

	public void createStatusBar() {
		// Created but not attached; onShowStatusBar adds it at the top-left corner given by these
		// rules.
		statusButton = new Button(this);
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		statusButton.setLayoutParams(buttonParams);
		statusButton.setBackgroundResource(R.drawable.in_game_button);
		statusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PizzaBoyActivity.this.onStatusClick();
			}
		});
	}

	/**
	 * Starts a login when the stricter check fails (authorized and local user known), then still
	 * asks for the dashboard, which does nothing while isAuthorized is false.
	 */
	public void onStatusClick() {
		if (!AuthHelper.getInstance().isReallyAuthorized()) {
			AuthHelper.getInstance().showLogin(this);
		}
		AchievementHelper.getInstance().displayDashboardAchievements(this);
	}

	public void createTextInput() {
		// Sized and placed in 480x320 design units scaled to the screen: 257x44 at (108, 64),
		// which on a 960x640 screen becomes 514x88 at (216, 128).
		textInputParams = new RelativeLayout.LayoutParams(
				(int) (257 * PizzaBoyNative.lcdRateX),
				(int) (44 * PizzaBoyNative.lcdRateY));
		textInputParams.leftMargin = (int) (108 * PizzaBoyNative.lcdRateX);
		textInputParams.topMargin = (int) (64 * PizzaBoyNative.lcdRateY);

		textInput = new EditText(this);
		textInput.setBackgroundColor(0x22ffffff);
		textInput.setTextColor(Color.WHITE);
		textInput.setGravity(Gravity.CENTER);
		textInput.setMaxLines(1);
		// The width in ems follows the vertical scale, for example 20 ems at lcdRateY 2.0.
		textInput.setEms((int) (10 * PizzaBoyNative.lcdRateY));
		textInput.setFocusable(true);
		// Input is capped at 9 characters, and Done submits only when at least one character is
		// present; otherwise the action is reported as unhandled.
		textInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(9) });
		textInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE
						&& v.getText().length() >= 1) {
					PizzaBoyActivity.this.onTextInputDone(v.getText()
							.toString());
					handled = true;
				}
				return handled;
			}
		});
	}

	protected void onTextInputDone(String str) {
		// Empty text is dropped, so the box stays on screen and nothing reaches the native code.
		if (str.compareTo("") != 0) {
			inputText = str;

			// The parent checks make show and hide safe to repeat, since addView throws when the
			// view already has a parent.
			if (textInput.getParent() != null)
				rootLayout.removeView(textInput);

			PizzaBoyNative.onTextInput(inputText);
		}
	}

	public void onShowTextInput() {
		// Each show starts from an empty box.
		textInput.setText("");
		if (textInput.getParent() == null)
			rootLayout.addView(textInput, textInputParams);
		textInput.requestFocus();
	}

	public void onHideTextInput() {
		if (textInput.getParent() != null)
			rootLayout.removeView(textInput);
	}

	public void onShowStatusBar() {
		if (statusButton.getParent() == null)
			rootLayout.addView(statusButton);
	}

	public void onHideStatusBar() {
		if (statusButton.getParent() != null)
			rootLayout.removeView(statusButton);
	}

	public void getTextInput() {
		// Submits the current text as if Done had been pressed, but without the one-character
		// check; onTextInputDone still drops empty text.
		onTextInputDone(textInput.getText().toString());
	}

	/**
	 * 
	 * LicenseCallback
	 * 
	 */

	class LicenseCallback implements LicenseCheckerCallback {
		/**
		 * Only the activity creates it, in initLicenseChecker.
		 */
		private LicenseCallback() {
		}

		/**
		 * allow and applicationError both lead to startDelayedInit; only dontAllow keeps the game
		 * from starting.
		 */
		public void allow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
			startDelayedInit();
		}

		public void dontAllow(int policyReason) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should not allow access: show a dialog that takes the user to Market.
			showBuyDialog();
		}

		public void applicationError(int errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			// We message the user, but we allow access.
			toast("Error: " + errorCode);
			startDelayedInit();
		}
	}
}
