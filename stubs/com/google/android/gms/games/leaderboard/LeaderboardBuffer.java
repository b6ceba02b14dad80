package com.google.android.gms.games.leaderboard;

/** Stand-in for the Google Play Games service's leaderboard buffer (passed on and closed, never read). */
public class LeaderboardBuffer {

	public void close() {
	}
}
