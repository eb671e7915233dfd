/*
 * Caches leaderboards and score entries fetched from the platform SDK, and posts new scores. A
 * single lazily created instance serves as both the leaderboard-list listener and the score
 * listener: loadLeaderboards and getScore start requests, and the matching onSuccess replaces its
 * list with wrapped, non-null entries. getLeaderboardData and getScoreData return those lists by
 * reference. Each request is skipped while AuthHelper reports the user as not authorized. One
 * onFailure handles failures of both request kinds by showing an error dialog.
 */
package com.privelio.pizzaboy;

import android.app.Activity;
import android.util.Log;

import com.privelio.pizzaboy.wrapper.LeaderboardWrapper;
import com.privelio.pizzaboy.wrapper.ScoreWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import net.talveren.asdk.api.Leaderboard;
import net.talveren.asdk.api.ui.AsyncErrorDialog;
import net.talveren.asdk.api.ui.Dashboard;
import net.talveren.asdk.core.GLog;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;

public class LeaderboardHelper implements Leaderboard.LeaderboardListener, Leaderboard.ScoreListener
{

	/**
	 * Built on the first getInstance call and then reused for the rest of the process.
	 */
	private static LeaderboardHelper instance;
	private static String tag = "LeaderboardHelper";
	/**
	 * Wrapped leaderboards from the latest successful load; the list is cleared and refilled on
	 * each success.
	 */
	private List<LeaderboardWrapper> leaderboards;
	/**
	 * Wrapped scores, sorted in ScoreWrapper's natural order after each score load.
	 */
	private List<ScoreWrapper> scores;

	private LeaderboardHelper()
	{
		leaderboards = new ArrayList<LeaderboardWrapper>();
		scores = new ArrayList<ScoreWrapper>();
	}

	public static LeaderboardHelper getInstance()
	{
		if (instance == null)
		{
			instance = new LeaderboardHelper();
		}
		return instance;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Cloning is refused so no second copy of the singleton can exist.
		throw new CloneNotSupportedException();
	}


	@Override
	public void onSuccess(int startIndex, int total, Leaderboard[] entries)
	{
        // The SDK logs the raw entries before they are wrapped.
        Leaderboard.logLeaders(entries);
        // Unlike the achievement cache, every success clears the list first, so it holds only the
        // most recent page.
        clearLeaderboards();
        for (int i = 0; i < entries.length; i++)
        {
            // Null entries in the array are skipped rather than wrapped.
            if (entries[i] != null)
            {
            	LeaderboardWrapper data = new LeaderboardWrapper(entries[i]);
                leaderboards.add(data);
            }
            
        }
		Log.e(tag, "Finished loading leaderboards");		
	}
	
	@Override
	public void onSuccess(Leaderboard.Score[] scores)
	{
		// The parameter hides the field, which is why the list is reached as this.scores below.
		clearScoreData();
		for (int i = 0; i < scores.length; i++)
		{
			if (scores[i] != null)
			{
				ScoreWrapper data = new ScoreWrapper(scores[i]);
				this.scores.add(data);
			}

		}
		
		//Sort score data at once.
		Collections.sort(this.scores);		
	}

	/**
	 * Shared by both listener interfaces, so a failed leaderboard load and a failed score load
	 * both log the status and body and show the dialog; the cached lists are kept.
	 */
	@Override
	public void onFailure(int status, HeaderIterator headers, String response)
	{
		Log.d(tag, "getLeaderboards failure: " + status + " " + response);
		AsyncErrorDialog dlg = new AsyncErrorDialog(
				PizzaBoyApplication.getContextObject());
		dlg.show();
	}
	

	//-------------------------------------------------------------------//
	// PUBLIC METHODS														 //
	//-------------------------------------------------------------------//
	
	public void loadLeaderboards(int start, int count)
	{
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip loading leaderboards.");
			return;
		}
		// The answer comes back asynchronously through onSuccess(int, int, Leaderboard[]) or
		// onFailure.
		Leaderboard.loadLeaderboards(start, count, this);
		Log.e(tag, "Loading leaderboards");
	}
	
	public void getScore(String lid, int selector, int period, int startIndex, int count)
	{
		// Skip the loading process if user is not authorized.
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip loading score");
			return;
		}
        
		// selector, period and the range are passed through unchanged; the result arrives in
		// onSuccess(Leaderboard.Score[]).
		Leaderboard.getScore(lid, selector, period, startIndex, count, this);
	}
	
	
	public void createScore(String lid, int score)
	{
		// Skip if user is not authorized.
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip creating score.");
			return;
		}
		
		// Posting has its own listener, so a failed post only writes the status, each header and
		// the response to the log and shows no dialog.
		Leaderboard.createScore(lid, score, new Leaderboard.SuccessListener()
		{
			
			@Override
			public void onSuccess()
			{
				Log.e(tag, "SCORE: Score update Success");				
			}
			
			@Override
			public void onFailure(int status, HeaderIterator headers, String response)
			{
				Log.e(tag, "SCORE: Score update Failed with code #" + status);
				Header header;
				// Walks the header iterator once, logging every header.
				while (headers.hasNext())
				{
					header = headers.nextHeader();
					Log.e(tag,"Header: " + header.toString());
				}
				Log.e(tag, "Response: " + response);
			}
		});
	}
	

	
	public void displayDashboardScore(Activity caller, String leaderboardId)
	{
		// Skip if user is not authorized.
		if (!AuthHelper.getInstance().isAuthorized())
		{
			GLog.e(tag, "User is not authorized, skip displaying score.");
			return;
		}

		// Same parameters as the achievements dashboard, plus the requested leaderboard id.
		TreeMap<String, Object> node = new TreeMap<String, Object>();
		
		String gree_uid = AuthHelper.getInstance().getUserID();
		node.put("app_id", "YOUR_GREE_APP_ID");
		node.put("user_id", gree_uid);
		node.put("leaderboard_id", leaderboardId);

		Dashboard.launch(caller, 3, node);
	}

	public final List<LeaderboardWrapper> getLeaderboardData()
	{
		// Returns the live list, not a copy; the next load clears and refills this same object.
		return leaderboards;
	}
	
	public void clearLeaderboards()
	{
		// Also called by onSuccess before refilling, so a caller's reference sees the list empty
		// and then refilled.
		leaderboards.clear();
	}
	
	//-------------------------------------------------------------------//
	// Score Wrapper Methods											 //
	//-------------------------------------------------------------------//
	
	public final List<ScoreWrapper> getScoreData()
	{
		// Live sorted list; clearScoreData or the next score load empties it in place.
		return this.scores;
	}
	
	public void clearScoreData()
	{
		this.scores.clear();
	}

}
