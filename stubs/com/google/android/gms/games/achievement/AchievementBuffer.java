package com.google.android.gms.games.achievement;

import java.util.ArrayList;

/** Stand-in for the Google Play Games service's achievement buffer. */
public class AchievementBuffer extends ArrayList<Achievement> {

	public void close() {
	}
}
