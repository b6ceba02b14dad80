package com.google.android.gms.games.achievement;

/** Stand-in for the Google Play Games service's achievement. */
public class Achievement {

	/**
	 * Only the unlocked state is defined here; the library also has revealed and hidden states.
	 */
	public static final int STATE_UNLOCKED = 0;

	private final String mAchievementId;
	private final int mState;

	public Achievement(String achievementId, int state) {
		mAchievementId = achievementId;
		mState = state;
	}

	public String getAchievementId() {
		return mAchievementId;
	}

	public int getState() {
		return mState;
	}
}
