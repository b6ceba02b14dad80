package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Stand-in for the Google Play Games service's leaderboard entry. */
public class LeaderboardScore {

	/**
	 * This stub keeps only the holder and raw score; the library's entry also has a rank and
	 * display score.
	 */
	private final Player mScoreHolder;
	private final long mRawScore;

	public LeaderboardScore(Player scoreHolder, long rawScore) {
		mScoreHolder = scoreHolder;
		mRawScore = rawScore;
	}

	public Player getScoreHolder() {
		return mScoreHolder;
	}

	public long getRawScore() {
		return mRawScore;
	}
}
