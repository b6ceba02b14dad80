package com.cynetix.framework;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.games.GamesClient;

/**
 * Signs the player in to the games service and keeps the games client connected while the
 * activity is started. The sign-in screen is shown only when the player asks for it.
 */
public class GameHelper implements GamesClient.ConnectionCallbacks {

	public interface GameHelperListener {
		void onSignInFailed();

		void onSignInSucceeded();
	}

	static final int RC_RESOLVE = 9001; // request code for the sign-in screen

	private Activity mActivity;
	private GameHelperListener mListener;
	private GamesClient mGamesClient;

	private boolean mUserInitiatedSignIn;
	private Intent mSignInIntent;

	public GameHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Only the games client is built; clients is one of GooglePlayGames' CLIENT_ flags.
	 */
	public void setup(GameHelperListener listener, int clients) {
		mListener = listener;
		mGamesClient = new GamesClient(this);
	}

	public void onStart(Activity activity) {
		mActivity = activity;
		mGamesClient.connect();
	}

	public void onStop() {
		mGamesClient.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		if (mGamesClient.isConnected()) {
			mListener.onSignInSucceeded();
			return;
		}
		mUserInitiatedSignIn = true;
		if (mSignInIntent != null) {
			onConnectionFailed(mSignInIntent);
		} else {
			mGamesClient.connect();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) return;
		if (resultCode == Activity.RESULT_OK) {
			mGamesClient.connect();
		} else {
			mListener.onSignInFailed();
		}
	}

	public boolean isSignedIn() {
		return mGamesClient.isConnected();
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}

	@Override
	public void onConnected() {
		mSignInIntent = null;
		mListener.onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(Intent signInIntent) {
		mSignInIntent = signInIntent;
		if (mUserInitiatedSignIn) {
			mUserInitiatedSignIn = false;
			mActivity.startActivityForResult(signInIntent, RC_RESOLVE);
		} else {
			mListener.onSignInFailed();
		}
	}
}
