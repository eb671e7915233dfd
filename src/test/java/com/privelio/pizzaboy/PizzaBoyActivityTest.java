/*
 * Checks the activity end to end: the licence dialog's buttons, the game screen after an allowed
 * or failed check, Back and the quit dialog, lifecycle pauses reaching the music and the engine,
 * touch scaling, the nine-character text input and the status button. Engine calls are read from
 * what GameScreen.engineCalls captures while a task runs.
 */
package com.privelio.pizzaboy;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.privelio.playcoreandroid.glview.GLView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PizzaBoyActivityTest
{
	/**
	 * An activity that is built with setup but never answered by the licence callback stays on
	 * this dialog, which the first tests rely on.
	 */
	private static AlertDialog notLicensedDialog(PizzaBoyActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Application Not Licensed", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void buyAppOpensTheMarketPageAndFinishes()
	{
		PizzaBoyActivity activity = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
		notLicensedDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Buy opens the store listing for the app's package with a view intent, then finishes the
		// activity.
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("http://market.android.com/details?id=com.privelio.pizzaboy", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitFinishes()
	{
		PizzaBoyActivity activity = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
		notLicensedDialog(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// Exit starts nothing and only finishes the activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void allowShowsTheGameScreen() throws Exception
	{
		PizzaBoyActivity activity = GameScreen.start(0).get();

		RelativeLayout root = GameScreen.root(activity);
		assertTrue(root.getChildAt(0) instanceof GLView);
		// GLSurfaceView keeps its renderer in the private field mRenderer; calling it directly
		// shows the surface size reaching the engine's init.
		GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(root.getChildAt(0), "mRenderer");
		String calls = GameScreen.engineCalls(() -> renderer.onSurfaceChanged(null, 480, 320));
		assertTrue(calls, calls.contains("engine: init(480, 320)"));
		assertSame(root, ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// lcdRateX scales screen pixels to the 480-unit game width; for example, a 960-pixel-wide
		// display gives 2.0.
		assertEquals(activity.getWindowManager().getDefaultDisplay().getWidth() / 480.0, PizzaBoyNative.lcdRateX, 1e-9);
	}

	@Test
	public void applicationErrorToastsAndShowsTheGameScreen() throws Exception
	{
		PizzaBoyActivity activity = GameScreen.start(7).get();

		// A failed check shows a toast with its code but still goes on to the game screen.
		assertEquals("Error: 7", ShadowToast.getTextOfLatestToast());
		assertTrue(GameScreen.root(activity).getChildAt(0) instanceof GLView);
	}

	@Test
	public void backAsksAndYesEndsTheProcess() throws Exception
	{
		// While the licence check is running, Back simply finishes the activity.
		PizzaBoyActivity checking = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
		checking.onBackPressed();
		assertTrue(checking.isFinishing());

		PizzaBoyActivity activity = GameScreen.start(0).get();
		// Clears kills recorded by earlier tests, so wasKilled reflects only this one.
		ShadowProcess.clearKilledProcesses();

		activity.onBackPressed();
		AlertDialog quit = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure?", shadowOf(quit).getTitle().toString());
		// Cancel leaves the process running.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		activity.onBackPressed();
		// A second Back followed by yes kills the app's own process.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void pauseAndResumeTheMusicAndTheEngine() throws Exception
	{
		// Hooks player creation before the game starts, so the music player gets captured.
		SubsystemsTest.recordPlayers();
		ActivityController<PizzaBoyActivity> controller = GameScreen.start(0);
		PizzaBoyNative.AudioSystem_playMusic("music.mp3", 1, 1.0f, 0.0f);

		// Pausing the activity must stop the engine and pause the music; resuming restarts both.
		assertTrue(GameScreen.engineCalls(controller::pause).contains("engine: stop()"));
		assertFalse(SubsystemsTest.player.isPlaying());
		assertTrue(GameScreen.engineCalls(controller::resume).contains("engine: start()"));
		assertTrue(SubsystemsTest.player.isPlaying());
	}

	@Test
	public void touchesReachTheEngineInGameUnitsOnceStarted() throws Exception
	{
		PizzaBoyActivity licensing = Robolectric.buildActivity(PizzaBoyActivity.class).setup().get();
		// Before the licence is allowed, the touch reaches no engine call at all.
		assertEquals("", GameScreen.engineCalls(() -> licensing.onTouchEvent(touch(10, 10))));

		PizzaBoyActivity activity = GameScreen.start(0).get();
		// Screen coordinates of game point (240, 160); TouchSystem divides by the same rates, so
		// the engine gets 240.0 and 160.0 with action 0, which is ACTION_DOWN.
		float x = (float) (240 * PizzaBoyNative.lcdRateX);
		float y = (float) (160 * PizzaBoyNative.lcdRateY);
		String calls = GameScreen.engineCalls(() -> activity.onTouchEvent(touch(x, y)));
		assertTrue(calls, calls.contains("engine: touchInput(240.0, 160.0, 0)\nengine: submitTouchInput()"));
	}

	private static MotionEvent touch(float x, float y)
	{
		long now = SystemClock.uptimeMillis();
		// A single-pointer down event at the given pixel position, with no meta keys.
		return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	@Test
	public void textInputKeepsNineCharactersAndSendsOnlyText() throws Exception
	{
		PizzaBoyActivity activity = GameScreen.start(0).get();
		EditText input = ReflectionHelpers.getField(activity, "textInput");

		// Showing the input attaches the empty, focused field to the root layout.
		PizzaBoyNative.showTextInput();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(GameScreen.root(activity), input.getParent());
		assertEquals("", input.getText().toString());
		assertTrue(input.hasFocus());

		// Done on empty text sends nothing and keeps the field shown.
		assertEquals("", GameScreen.engineCalls(() -> input.onEditorAction(EditorInfo.IME_ACTION_DONE)));
		assertSame(GameScreen.root(activity), input.getParent());

		// The eleven letters are cut to nine as they are entered.
		input.setText("PIZZALOVERS");
		assertEquals("PIZZALOVE", input.getText().toString());
		String calls = GameScreen.engineCalls(() -> input.onEditorAction(EditorInfo.IME_ACTION_DONE));
		// Done with text sends the text to the engine and detaches the field.
		assertTrue(calls, calls.contains("engine: onTextInput(PIZZALOVE)"));
		assertNull(input.getParent());
	}

	@Test
	public void statusBarShowsAndHides() throws Exception
	{
		PizzaBoyActivity activity = GameScreen.start(0).get();
		Button status = ReflectionHelpers.getField(activity, "statusButton");

		PizzaBoyNative.showStatusBar();
		shadowOf(Looper.getMainLooper()).idle();
		// Showing adds the button to the root layout, and hiding removes it.
		assertSame(GameScreen.root(activity), status.getParent());

		PizzaBoyNative.hideStatusBar();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(status.getParent());
	}
}
