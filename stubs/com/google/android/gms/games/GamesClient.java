package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Google Play Games service's client (the service is not rebuilt here). The
 * service's state is the device's: the player its sign-in screen signed in, each player's best
 * score per leaderboard and their unlocked achievements, in memory. Callbacks are answered at once.
 */
public class GamesClient {

	/** What the connection tells its owner. */
	public interface ConnectionCallbacks {
		void onConnected();

		/** No player is signed in: the sign-in screen, to be started for a result, resolves it. */
		void onConnectionFailed(Intent signInIntent);
	}

	/** Set when the player answers the service's sign-in screen. */
	public static String signedInPlayerId;
	static final Map<String, Long> bestScores = new HashMap<String, Long>();
	static final Set<String> unlockedAchievements = new HashSet<String>();

	private final ConnectionCallbacks mCallbacks;
	private String mPlayerId;

	public GamesClient(ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public void connect() {
		mPlayerId = signedInPlayerId;
		if (mPlayerId != null) {
			mCallbacks.onConnected();
		} else {
			mCallbacks.onConnectionFailed(new Intent("com.google.android.gms.games.SIGN_IN"));
		}
	}

	public void disconnect() {
		mPlayerId = null;
	}

	public boolean isConnected() {
		return mPlayerId != null;
	}

	public String getCurrentPlayerId() {
		return connectedPlayer();
	}

	public void submitScore(String leaderboardId, long score) {
		String key = connectedPlayer() + "/" + leaderboardId;
		Long best = bestScores.get(key);
		if (best == null || score > best) {
			bestScores.put(key, score);
		}
	}

	public void unlockAchievement(String achievementId) {
		unlockedAchievements.add(connectedPlayer() + "/" + achievementId);
	}

	public void loadAchievements(OnAchievementsLoadedListener listener) {
		String prefix = connectedPlayer() + "/";
		AchievementBuffer buffer = new AchievementBuffer();
		for (String key : unlockedAchievements) {
			if (key.startsWith(prefix)) {
				buffer.add(new Achievement(key.substring(prefix.length()), Achievement.STATE_UNLOCKED));
			}
		}
		listener.onAchievementsLoaded(0, buffer);
	}

	/** The signed-in player's own entry, when they have a score on the leaderboard. */
	public void loadPlayerCenteredScores(OnLeaderboardScoresLoadedListener listener, String leaderboardId,
			int span, int leaderboardCollection, int maxResults) {
		LeaderboardScoreBuffer scores = new LeaderboardScoreBuffer();
		Long best = bestScores.get(connectedPlayer() + "/" + leaderboardId);
		if (best != null) {
			scores.add(new LeaderboardScore(new Player(mPlayerId), best));
		}
		listener.onLeaderboardScoresLoaded(0, new LeaderboardBuffer(), scores);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
	}

	public Intent getAchievementsIntent() {
		return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
	}

	private String connectedPlayer() {
		if (mPlayerId == null) {
			throw new IllegalStateException("GamesClient is not connected.");
		}
		return mPlayerId;
	}
}
