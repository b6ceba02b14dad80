package com.google.android.gms.games.leaderboard;

/** Stand-in for the Google Play Games service's leaderboard buffer (passed on, never read). */
public class LeaderboardBuffer {
}
