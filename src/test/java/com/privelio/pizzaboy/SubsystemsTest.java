/*
 * Checks the smaller engine subsystems through their PizzaBoyNative entry points: music playback
 * and panning, text bitmaps, settings, analytics logging and the delete dialog's answer. Each test
 * starts the game screen after hooking media-player creation, so the player the audio system makes
 * lands in the shared field.
 */
package com.privelio.pizzaboy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubsystemsTest
{
	/**
	 * Holds the most recently created player, as set by the create listener; PizzaBoyActivityTest
	 * reads it too.
	 */
	static MediaPlayer player;

	/** Lets the media player stand-in prepare any asset and hands out each new player. */
	static void recordPlayers()
	{
		// Each data source reports a 60000 ms duration with no preparation delay, so prepare
		// succeeds for any asset.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
	}

	@Before
	public void startGame() throws Exception
	{
		recordPlayers();
		GameScreen.start(0);
	}

	@Test
	public void musicPlaysPausesResumesUpdatesAndStops()
	{
		// Looping 1 turns looping on; volume 0.5 at pan 0.5 gives left 0.5*0.5 = 0.25 and right
		// 0.5*1 = 0.5.
		PizzaBoyNative.AudioSystem_playMusic("music.mp3", 1, 0.5f, 0.5f);
		ShadowMediaPlayer shadow = shadowOf(player);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(0.25f, shadow.getLeftVolume(), 1e-6);
		assertEquals(0.5f, shadow.getRightVolume(), 1e-6);

		PizzaBoyNative.AudioSystem_pauseMusic();
		assertFalse(player.isPlaying());
		PizzaBoyNative.AudioSystem_resumeMusic();
		assertTrue(player.isPlaying());

		// Looping 0 turns looping off; at full volume, pan -1 gives left min(1, 2) = 1 and right
		// min(1, 0) = 0.
		PizzaBoyNative.AudioSystem_updateMusic(0, 1.0f, -1.0f);
		assertFalse(player.isLooping());
		assertEquals(1.0f, shadow.getLeftVolume(), 1e-6);
		assertEquals(0.0f, shadow.getRightVolume(), 1e-6);

		PizzaBoyNative.AudioSystem_stopMusic();
		// Stopping releases the player, which puts it in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
		// A missing asset makes no new player, so the field still holds the released one, which is
		// not playing.
		PizzaBoyNative.AudioSystem_playMusic("missing.mp3", 1, 1.0f, 0.0f);
		assertFalse(player.isPlaying());
	}

	@Test
	public void textBitmapFitsTheText()
	{
		Bitmap short_ = PizzaBoyNative.TextSystem_getTextBitmap("Hi");
		Bitmap long_ = PizzaBoyNative.TextSystem_getTextBitmap("Hi there, pizza boy");
		// Height follows the font's line rather than the text, so both bitmaps share it, while
		// width grows with the text's length.
		assertTrue(short_.getHeight() > 0);
		assertTrue(long_.getWidth() > short_.getWidth());
		assertEquals(short_.getHeight(), long_.getHeight());
	}

	@Test
	public void settingsAreKeptInThePreferences()
	{
		PizzaBoyNative.SettingSystem_setBoolSetting("sound", 1);
		// Only 1 is read back as true; 2 comes back as 0.
		PizzaBoyNative.SettingSystem_setBoolSetting("vibrate", 2);
		PizzaBoyNative.SettingSystem_setIntSetting("level", 7);
		PizzaBoyNative.SettingSystem_setFloatSetting("volume", 0.75f);
		PizzaBoyNative.SettingSystem_setStringSetting("name", "Mario");

		assertEquals(1, PizzaBoyNative.SettingSystem_getBoolSetting("sound"));
		assertEquals(0, PizzaBoyNative.SettingSystem_getBoolSetting("vibrate"));
		assertEquals(7, PizzaBoyNative.SettingSystem_getIntSetting("level"));
		assertEquals(0.75f, PizzaBoyNative.SettingSystem_getFloatSetting("volume"), 0);
		assertEquals("Mario", PizzaBoyNative.SettingSystem_getStringSetting("name"));
		// The value lands in the app's private preferences file named COM.PRIVELIO.PIZZABOY.
		assertEquals(7, RuntimeEnvironment.getApplication()
				.getSharedPreferences("COM.PRIVELIO.PIZZABOY", Context.MODE_PRIVATE).getInt("level", 0));
	}

	@Test
	public void analyticsWritesPagesAndEventsToTheLog()
	{
		PizzaBoyNative.AnalyticsSystem_trackPage("menu");
		PizzaBoyNative.AnalyticsSystem_trackEvent("game", "over", "level 3", 120);

		String logged = ShadowLog.getLogsForTag("AnalyticsSystem").toString();
		assertTrue(logged, logged.contains("page: menu"));
		assertTrue(logged, logged.contains("event: game, over, level 3, 120"));
	}

	@Test
	public void deleteDialogAnswersTheEngine()
	{
		PizzaBoyNative.ApplicationSystem_showDeleteDialog();
		// Idling runs the dialog that was posted to the UI thread.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Are you sure?", shadowOf(dialog).getTitle().toString());
		// Yes reports 1 to the engine, and Cancel, below, reports 0.
		String yes = GameScreen.engineCalls(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertTrue(yes, yes.contains("engine: onAlertClosed(1)"));

		PizzaBoyNative.ApplicationSystem_showDeleteDialog();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String cancel = GameScreen.engineCalls(() -> again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		assertTrue(cancel, cancel.contains("engine: onAlertClosed(0)"));
	}
}
