/*
 * Wraps one asdk Leaderboard and exposes only its id, which the sign-in tests match against.
 */
package com.privelio.pizzaboy.wrapper;

import net.talveren.asdk.api.Leaderboard;

public class LeaderboardWrapper
{
	private final Leaderboard leaderboard;

	public LeaderboardWrapper(Leaderboard leaderboard)
	{
		this.leaderboard = leaderboard;
	}

	public String getId()
	{
		return leaderboard.getId();
	}
}
