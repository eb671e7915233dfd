/*
 * Drives the leaderboard and achievement entry points of PizzaBoyNative against the asdk API:
 * signing in from the status button, unlock toasts, score posting and sorting, dashboards and
 * signing out. Each test begins from a fresh game screen with no signed-in user and no achievement
 * data. Dialogs and toasts are read back through Robolectric shadows.
 */
package com.privelio.pizzaboy;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import com.privelio.pizzaboy.wrapper.ScoreWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.Leaderboard;
import net.talveren.asdk.api.auth.Authorizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GreeTest
{
	private PizzaBoyActivity activity;

	@Before
	public void startSignedOut() throws Exception
	{
		// Logging out and clearing achievements here keeps state held by the helper singletons
		// from carrying over between tests.
		activity = GameScreen.start(0).get();
		AuthHelper.getInstance().logOut(activity);
		AchievementHelper.getInstance().clearData();
	}

	/**
	 * Dashboards appear as a dialog whose title names the dashboard and whose message carries its
	 * parameters, so tests match on both.
	 */
	private static String dashboard()
	{
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		return shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage();
	}

	@Test
	public void statusButtonSignsInAndOpensTheAchievements()
	{
		// Constructing these makes the achievement and the leaderboard known, so the sign-in below
		// has data to load.
		new Achievement("status-1", "Delivered");
		new Leaderboard("status-board", "Fastest");
		Button status = ReflectionHelpers.getField(activity, "statusButton");

		// The button must be on screen before it is clicked, and idling lets the posted show run.
		PizzaBoyNative.showStatusBar();
		shadowOf(Looper.getMainLooper()).idle();
		status.performClick();

		assertTrue(AuthHelper.getInstance().isReallyAuthorized());
		assertTrue(AchievementHelper.getInstance().getData().stream().anyMatch(a -> a.getId().equals("status-1")));
		assertTrue(LeaderboardHelper.getInstance().getLeaderboardData().stream()
				.anyMatch(l -> l.getId().equals("status-board")));
		// The click ends on dashboard 1, with the app id among its parameters.
		assertTrue(dashboard().startsWith("Dashboard 1\napp_id: "));
	}

	@Test
	public void unlockingToastsOnceAndOnlyWhenSignedIn()
	{
		new Achievement("unlock-1", "First Slice");
		new Achievement("unlock-2", "Second Slice");
		AuthHelper.getInstance().showLogin(activity);
		int shown = ShadowToast.shownToastCount();

		// Only the first unlock of a known id while signed in shows a toast; its text is a fixed
		// heading plus the achievement's name.
		PizzaBoyNative.GREEAPI_unlockAchievementByID("unlock-1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Achievement Unlocked!\nFirst Slice", ShadowToast.getTextOfLatestToast());

		// A repeat, an unknown id and an unlock after logging out add no toast, so the count rises
		// by exactly one.
		PizzaBoyNative.GREEAPI_unlockAchievementByID("unlock-1");
		PizzaBoyNative.GREEAPI_unlockAchievementByID("unknown");
		AuthHelper.getInstance().logOut(activity);
		PizzaBoyNative.GREEAPI_unlockAchievementByID("unlock-2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
	}

	@Test
	public void extendedUnlockToastsOnTheCallersThread()
	{
		new Achievement("extended-1", "Hot Delivery");
		AuthHelper.getInstance().showLogin(activity);

		// The toast is checked without idling the main looper, so it must be shown during the call
		// itself.
		PizzaBoyNative.GREEAPI_unlockAchievementByIDExtended("extended-1");
		assertEquals("Achievement Unlocked!\nHot Delivery", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		PizzaBoyNative.GREEAPI_unlockAchievementByIDExtended("extended-1");
		assertEquals(shown, ShadowToast.shownToastCount());
	}

	@Test
	public void scoresComeBackSortedAndAFailedScoreIsLogged()
	{
		new Leaderboard("score-board", "High scores");
		AuthHelper.getInstance().showLogin(activity);

		PizzaBoyNative.GREEAPI_createScore("score-board", 10);
		PizzaBoyNative.GREEAPI_createScore("score-board", 30);
		PizzaBoyNative.GREEAPI_createScore("score-board", 20);
		// Fetches the board's scores; the helper's list then holds them highest first, in the
		// order ScoreWrapper gives.
		LeaderboardHelper.getInstance().getScore("score-board", 0, 0, 1, 10);
		List<Long> scores = new ArrayList<Long>();
		for (ScoreWrapper score : LeaderboardHelper.getInstance().getScoreData())
			scores.add(score.getScore());
		assertEquals(Arrays.asList(30L, 20L, 10L), scores);

		// Posting to a board that does not exist is logged under the helper's tag, together with
		// the failure code.
		PizzaBoyNative.GREEAPI_createScore("no-board", 5);
		assertTrue(ShadowLog.getLogsForTag("LeaderboardHelper").stream()
				.anyMatch(log -> log.msg.equals("SCORE: Score update Failed with code #404")));
	}

	@Test
	public void leaderboardSignsInFirstThenOpensItsDashboard()
	{
		// A first call while signed out only signs in; no dashboard dialog follows.
		PizzaBoyNative.GREEAPI_displayLeaderboard("board-7");
		assertTrue(AuthHelper.getInstance().isAuthorized());
		assertFalse(dashboard().startsWith("Dashboard"));

		// Once signed in, the same call opens dashboard 3 with the board id among its parameters.
		PizzaBoyNative.GREEAPI_displayLeaderboard("board-7");
		String shown = dashboard();
		assertTrue(shown, shown.startsWith("Dashboard 3\n") && shown.contains("leaderboard_id: board-7"));
	}

	@Test
	public void customDashboardSignsInFirstThenOpensTheAchievements()
	{
		PizzaBoyNative.GREEAPI_customDashboard();
		assertTrue(AuthHelper.getInstance().isAuthorized());
		assertFalse(dashboard().startsWith("Dashboard"));

		PizzaBoyNative.GREEAPI_customDashboard();
		String shown = dashboard();
		// The user id is passed, but the access token must not appear in the dashboard's
		// parameters.
		assertTrue(shown, shown.startsWith("Dashboard 1\n") && shown.contains("user_id: " + GreePlatform.getLocalUser().getId()));
		assertFalse(shown, shown.contains(Authorizer.getOAuthAccessToken()));
	}

	@Test
	public void logOutSignsOut()
	{
		AuthHelper.getInstance().showLogin(activity);
		String user = AuthHelper.getInstance().getUserID();
		assertTrue(AuthHelper.getInstance().isReallyAuthorized());

		AuthHelper.getInstance().logOut(activity);
		assertFalse(AuthHelper.getInstance().isAuthorized());
		assertFalse(AuthHelper.getInstance().isReallyAuthorized());
		AuthHelper.getInstance().showLogin(activity);
		// Signing in again after logging out yields a different user id.
		assertNotEquals(user, AuthHelper.getInstance().getUserID());
	}
}
