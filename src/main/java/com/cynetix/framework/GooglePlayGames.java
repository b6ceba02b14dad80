/*
 * Connects a Unity game to Google Play Games services through a GameHelper set up for the games
 * client only. The constructor also registers this object with the hosting activity by reflection,
 * so it receives onStart, onStop and onActivityResult. A successful sign-in loads the player's
 * unlocked achievements and leaderboard score into fields that the Unity-facing getters read, then
 * notifies Unity's ScoreManager object. Games-client calls are posted to the UI thread, while the
 * getters read state from the caller's thread, which is why the achievement map is synchronized.
 */
package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.OnLeaderboardScoresLoadedListener;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GooglePlayGames
	implements OnAchievementsLoadedListener, OnLeaderboardScoresLoadedListener,  ActivityMessagesHandler, GameHelper.GameHelperListener {

	/**
	 * Ids of achievements known to be unlocked. Values are only ever set to true, so a missing key
	 * means locked or not loaded yet.
	 */
	private Map<String, Boolean> mAchievements;

	private GameHelper mHelper;
	private String mLeaderboardId;

	private Activity mActivity;

	/**
	 * Player's raw leaderboard score, cast to int, or -1 until a load finds the player's entry.
	 */
	private int mBestScore;

	public final static int RC_UNUSED = 5001;

	public final static int CLIENT_GAMES = 1;
	public final static int CLIENT_PLUS = 2;
	public final static int CLIENT_APPSTATE = 4;
	/**
	 * Flags for the helper's client set, where CLIENT_ALL is 1|2|4; setup below asks only for
	 * CLIENT_GAMES.
	 */
	public final static int CLIENT_ALL = 7;


	public GooglePlayGames(String  leaderboardId) {
		mActivity = UnityPlayer.currentActivity;
		mBestScore = -1; // invalid

		mLeaderboardId = leaderboardId;
		mHelper = new GameHelper(mActivity);
		mHelper.setup(this, CLIENT_GAMES);
		mAchievements = Collections.synchronizedMap(new HashMap<String, Boolean>());

		// inject callbacks
		try {
			// Works only if the activity has a public
			// addActivityMessagesHandler(ActivityMessagesHandler). Otherwise the exception is
			// printed and this object gets no lifecycle or activity-result calls.
			Method addActivityMessageHandlerMethod = mActivity.getClass().getMethod(
					"addActivityMessagesHandler", ActivityMessagesHandler.class);
			addActivityMessageHandlerMethod.invoke(mActivity, this);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void init() {
		// connect mHelper on the UI thread
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls onStart directly so the helper connects now, without waiting for the
                // activity's next onStart.
                onStart();
            }
        });
	}
		



	@Override
	public void onStart() {
		mHelper.onStart(mActivity);
	}

	@Override
	public void onStop() {
		mHelper.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		mHelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		// Results arrive in onAchievementsLoaded and the score query in
        		// onLeaderboardScoresLoaded; the score query is skipped when no leaderboard id was
        		// given.
        		mHelper.getGamesClient().loadAchievements(GooglePlayGames.this);

        		if (mLeaderboardId != null && !mLeaderboardId.isEmpty()) {
        			mHelper.getGamesClient().loadPlayerCenteredScores(GooglePlayGames.this, mLeaderboardId,
        					2, 1, 1);
        		}
            }
        });

	}
	
	public void login() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.beginUserInitiatedSignIn();
            }
        });
	}
	
	public boolean isLoggedIn() {
		return mHelper.isSignedIn();
	}

	public boolean canSubmitAchievement() {
		// Should return true if the app is authorized to submit achievements, and false otherwise.
		return isLoggedIn();
	}

	public void showDashboard() {
		// not supported
	}

	public void showLeaderboards() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		// The result comes back through onActivityResult to the helper under RC_UNUSED;
        		// nothing else here handles it.
        		mActivity.startActivityForResult(mHelper.getGamesClient().getAllLeaderboardsIntent(), RC_UNUSED);
            }
        });
	}

	public void showAchievements() {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.startActivityForResult(mHelper.getGamesClient().getAchievementsIntent(), RC_UNUSED);
            }
        });
	}

	public void submitScore(final String leaderboardId, final int score) {
		mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHelper.getGamesClient().submitScore(leaderboardId, score);
            }
        });
	}

	public int getScore(String leaderboardId) {
		// Hides the -1 sentinel, so Unity sees 0 before the first successful load, e.g. -1 gives 0
		// and 1500 gives 1500.
		return mBestScore > -1 ? mBestScore : 0;
	}

	public void setAchievementProgression(final String achievementId, float progression, boolean showNotification) {
		// only supports 0 and 100
		if (progression >= 100.0f) {
			mActivity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	mAchievements.put(achievementId, new Boolean(true));
	            	mHelper.getGamesClient().unlockAchievement(achievementId);
	            }
	        });
		}
	}

	public float getAchievementProgression(String achievementId) {
		Boolean unlocked = mAchievements.get(achievementId);
		if (unlocked != null && unlocked.booleanValue()) {
			return 100f;
		}
		return 0f;
	}
	
	//
	// Callbacks

	@Override
	public void onLeaderboardScoresLoaded(int statusCode, LeaderboardBuffer leaderboard, LeaderboardScoreBuffer scores) {
		// Status 0 is success. The loop picks the entry whose holder is the current player; if
		// none matches, mBestScore keeps its old value but Unity is still notified.
		if (statusCode == 0) {
			LeaderboardScore playerScore = null;
			for(LeaderboardScore score : scores) {
				if (score.getScoreHolder().getPlayerId().equals(mHelper.getGamesClient().getCurrentPlayerId())) {
					playerScore = score;
					break;
				}
			}
			if (playerScore != null) {
				mBestScore = (int)playerScore.getRawScore();
			}
			
			UnityPlayer.UnitySendMessage("ScoreManager", "onScoreLoaded", "");
		}
		// Both buffers are closed whatever the status, since they are not used after this
		// callback.
		leaderboard.close();
		scores.close();
	}

	@Override
	public void onAchievementsLoaded(int statusCode, AchievementBuffer buffer) {
		if (statusCode == 0) {
			for (Achievement achievement : buffer) {
				// Only unlocked achievements are added, and cached entries are never removed.
				if (achievement.getState() == Achievement.STATE_UNLOCKED) {
					mAchievements.put(achievement.getAchievementId(), new Boolean(true));
				}
			}
			UnityPlayer.UnitySendMessage("ScoreManager", "onAchievementsLoaded", "");
		}
		buffer.close();
	}


}
