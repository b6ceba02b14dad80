package com.google.android.gms.games;

/** Stand-in for the Google Play Games service's player, as a score's holder. */
public class Player {

	private final String mPlayerId;

	public Player(String playerId) {
		mPlayerId = playerId;
	}

	public String getPlayerId() {
		return mPlayerId;
	}
}
