package com.google.android.gms.games.leaderboard;

/** Stand-in for the Google Play Games service's leaderboard scores listener. */
public interface OnLeaderboardScoresLoadedListener {

	void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores);
}
