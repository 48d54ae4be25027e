/*
 * Copies a loaded leaderboard's name, id and score order, then wraps each entry of its score
 * buffer in a score object, in buffer order.
 */
package com.cytelor.marmalade.s3eGooglePlayServices2;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class s3eGooglePlayLeaderboard
{
	public String name;
	public String id;
	public int scoreOrder;

	public s3eGooglePlayLeaderboardScore[] scores;

	public s3eGooglePlayLeaderboard(Leaderboards.LoadScoresResult result)
	{
		name = result.getLeaderboard().getDisplayName();
		id = result.getLeaderboard().getLeaderboardId();
		scoreOrder = result.getLeaderboard().getScoreOrder();

		scores = null;

		int size = result.getScores().getCount();
		// With no scores the array stays null rather than zero-length, so callers must check for
		// null.
		if(size > 0)
			scores = new s3eGooglePlayLeaderboardScore[size];

		LeaderboardScoreBuffer buffer = result.getScores();

		// When size is zero the loop body never runs, so the null array is never indexed.
		for(int i = 0; i < size; ++i)
		{
			scores[i] = new s3eGooglePlayLeaderboardScore(buffer.get(i));
		}
	}
}
