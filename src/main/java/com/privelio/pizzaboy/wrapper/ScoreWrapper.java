/*
 * Wraps one leaderboard score so a list of them can be sorted by value.
 */
package com.privelio.pizzaboy.wrapper;

import net.talveren.asdk.api.Leaderboard;

/**
 * Sorts with the highest score first.
 */
public class ScoreWrapper implements Comparable<ScoreWrapper>
{
	private final Leaderboard.Score score;

	public ScoreWrapper(Leaderboard.Score score)
	{
		this.score = score;
	}

	public long getScore()
	{
		return score.getScore();
	}

	/**
	 * The arguments are swapped to sort in descending order: comparing 30 with 10 gives
	 * Long.compare(10, 30) = -1, so 30 comes first.
	 */
	@Override
	public int compareTo(ScoreWrapper other)
	{
		return Long.compare(other.getScore(), getScore());
	}
}
