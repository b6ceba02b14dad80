package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;

/** Stand-in for the Google Play Games service's buffer of leaderboard entries. */
public class LeaderboardScoreBuffer extends ArrayList<LeaderboardScore> {

	public void close() {
	}
}
