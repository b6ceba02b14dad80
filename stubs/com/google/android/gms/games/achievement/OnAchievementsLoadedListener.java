package com.google.android.gms.games.achievement;

/** Stand-in for the Google Play Games service's achievements listener. */
public interface OnAchievementsLoadedListener {

	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
