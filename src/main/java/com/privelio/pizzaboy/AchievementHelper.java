/*
 * Keeps one process-wide list of achievements fetched from the platform SDK and unlocks entries
 * from it on request. A single lazily created instance is the SDK's list listener:
 * loadAchievements starts a fetch, and onSuccess fills the shared list that getData returns and
 * unlockAchievementByID searches. Loading, unlocking and opening the dashboard each check
 * AuthHelper.isAuthorized first and do nothing while the user is signed out. After sign-in,
 * AuthHelper's authorize listener calls loadAchievements(1, 25).
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Achievement;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;

import org.apache.http.HeaderIterator;

public class AchievementHelper implements Achievement.AchievementListUpdateListener
{

	/**
	 * Built on the first getInstance call and then reused for the rest of the process.
	 */
	private static AchievementHelper instance;
	private static String tag = "AchievementHelper";
	/**
	 * Cache of the fetched achievements; getData returns this same list object, so callers see
	 * later additions and clears.
	 */
	private List<Achievement> achievements;
	
	/**
	 * Passed to every unlock request; it only logs whether the unlock succeeded.
	 */
	private Achievement.AchievementChangeListener changeListener;

	/**
	 * Private so instances come only from getInstance; the change listener is created before any
	 * unlock can need it.
	 */
	private AchievementHelper()
	{		
		initChangeListener();
		achievements = new ArrayList<Achievement>();
	}
	
	public static AchievementHelper getInstance()
	{
		if (instance == null)
		{
			instance = new AchievementHelper();
		}
		return instance;
	}
	
	/**
	 * Cloning is refused so no second copy of the singleton can exist.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	}
	
	/**
	 * Appends the page only when the cache holds fewer entries than the page, so repeating the
	 * same load does not duplicate it: with 25 cached and 25 received nothing is added, with 0
	 * cached all 25 are added; total and startIndex are ignored.
	 */
	@Override
	public void onSuccess(int total, int startIndex, Achievement[] list)
	{
		if (achievements.size() < list.length)
		{
			for (int i = 0; i < list.length; i++)
			{
				achievements.add(list[i]);
			}
		}
		Log.e(tag, "Finished loading achievements");
	}

	/**
	 * A failed load shows the SDK error dialog on the application context and leaves the cache as
	 * it was.
	 */
	@Override
	public void onFailure(int status, HeaderIterator headers, String response)
	{
		Log.e(tag, "onFailure");
		AsyncErrorDialog dlg = new AsyncErrorDialog(PizzaBoyApplication.getContextObject());
		dlg.show();
	}
	
	private void initChangeListener()
	{
		changeListener = new Achievement.AchievementChangeListener()
		{

			@Override
			public void onSuccess()
			{
				Log.e(tag, "ACHIEVEMENT: Success to Unlock Achievement");
			}

			@Override
			public void onFailure(int status, HeaderIterator headers,
					String response)
			{
				Log.e(tag, "ACHIEVEMENT: Failed to Unlock Achievement");
			}
		};
	}
	
	//-------------------------------------------------------------------//
	// PUBLIC METHODS														 //
	//-------------------------------------------------------------------//
	
	public List<Achievement> getData()
	{
		return achievements;
	}
	
	public void clearData()
	{
		// Empties the list in place, so any list obtained earlier from getData becomes empty too.
		achievements.clear();
	}
	
	public void addAchievement(Achievement a)
	{
		achievements.add(a);
	}

	public void loadAchievements(int start, int count)
	{

		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip loading achievements.");
			return;
		}

		
		
		// Results arrive later through onSuccess or onFailure on this object, so the cache is not
		// yet filled when this method returns.
		Achievement.loadAchievements(start, count, this);
		GLog.e(tag, "Loading achievements");
	}
	
	// Wrapper for unlocking the achievement. 
	// Checks if the user is authorized and whether
	// the achievement is already unlocked or not.
	//
	// Returns a valid Achievement object, if successful.
	// Otherwise returns null.
	public Achievement unlockAchievementByID(String achievementID)
	{
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip unlocking achievement.");
			return null;
		}

		
		// Linear search by id; if nothing has been loaded yet, no id matches and null is returned.
		for (int i=0; i<achievements.size(); i++)
		{
			Achievement a = achievements.get(i);
			if (a.getId().equals(achievementID))
			{
				// Already unlocked. Returns null if trying to oversubmit.
				if (a.isUnlocked())
				{
					return null;
				}
				// Only achievements not yet unlocked reach this point; the cached object is
				// returned, and the server's answer comes later to changeListener.
				unlockAchievement(a);
				return a;
			}
		}
		Log.e(tag, "No achievement found...");
		return null;
	}
	
	// Private unlock achievement. Avoid calling directly.
	// Use unlockAchievementByID if you want to unlock achievements.
	private void unlockAchievement(Achievement a)
	{
		// Checks the flag again so a direct call cannot resubmit an achievement that is already
		// unlocked.
		boolean isUnlocked = a.isUnlocked();
		Log.e(tag, "Trying to unlock " + a.getName());
		if (!isUnlocked)
		{
			a.unlock(changeListener);
			// Logged as soon as the request is sent, before the result is known.
			Log.e(tag, "Unlocked achievement " + a.getName());
		}
	}

	public void displayDashboardAchievements(Activity caller)
	{

		// Skip if user is not authorized.
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip displaying dashboard.");
			return;
		}

		// Parameters for the dashboard; user_id is null when getUserID finds no local user.
		TreeMap<String, Object> node = new TreeMap<String, Object>();	
		String gree_uid = AuthHelper.getInstance().getUserID();
		node.put("app_id", "YOUR_GREE_APP_ID");
		node.put("user_id", gree_uid);

		Dashboard.launch(caller, 1, node);
	}

}
