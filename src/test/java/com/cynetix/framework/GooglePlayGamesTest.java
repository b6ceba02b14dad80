/*
 * Tests GooglePlayGames with GamesClient.signedInPlayerId as the player: each test launches the
 * activity, then initializes and logs in, which opens the sign-in screen. answerSignIn plays the
 * player's answer back through the activity's result. The tests then check login state, the
 * messages sent to the game, score and achievement reads, and the request code of the service's
 * screens.
 */
package com.cynetix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.android.gms.games.GamesClient;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayGamesTest {

	private ActivityController<MainPlayerActivity> controller;
	private GooglePlayGames games;

	@Before
	public void launch() {
		// Both fields are static and outlive a test, so they are cleared before each launch.
		GamesClient.signedInPlayerId = null;
		UnityPlayer.messages.clear();
		// setup() takes the activity through create, start and resume before init and login run.
		controller = Robolectric.buildActivity(MainPlayerActivity.class).setup();
		games = new GooglePlayGames("board");
		games.init();
		games.login();
	}

	/** Answers the service's sign-in screen as the player: "player" signs in, or null cancels. */
	private void answerSignIn(String player) {
		ShadowActivity.IntentForResult screen = shadowOf(controller.get()).getNextStartedActivityForResult();
		assertEquals("com.google.android.gms.games.SIGN_IN", screen.intent.getAction());
		// Null leaves nobody signed in, so a cancelled answer matches the client's state.
		GamesClient.signedInPlayerId = player;
		shadowOf(controller.get()).receiveResult(screen.intent,
				player != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
	}

	@Test
	public void signInLoadsAchievementsAndScore() {
		assertFalse(games.isLoggedIn());
		answerSignIn("ann");
		assertTrue(games.isLoggedIn());
		assertTrue(games.canSubmitAchievement());
		// Achievements are loaded before the score, and nothing else reaches the game.
		assertEquals("[ScoreManager.onAchievementsLoaded(), ScoreManager.onScoreLoaded()]", UnityPlayer.messages.toString());
	}

	@Test
	public void cancelledSignInLeavesThePlayerOut() {
		answerSignIn(null);
		assertFalse(games.isLoggedIn());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void submittedScoreIsReadBackAfterTheNextSignIn() {
		answerSignIn("bob");
		games.submitScore("board", 1200);
		// Right after submitting, the score still reads 0; only the stop and start that follow,
		// which sign in again, bring back 1200.
		assertEquals(0, games.getScore("board"));
		controller.pause().stop().start();
		assertEquals(1200, games.getScore("board"));
	}

	@Test
	public void onlyFullProgressionUnlocksAnAchievement() {
		answerSignIn("cid");
		// A progression below 100 leaves the achievement at 0 while 100 unlocks it, and a fresh
		// instance after init reads the same values.
		games.setAchievementProgression("half", 50f, false);
		games.setAchievementProgression("done", 100f, false);
		assertEquals(0f, games.getAchievementProgression("half"), 0f);
		assertEquals(100f, games.getAchievementProgression("done"), 0f);
		GooglePlayGames again = new GooglePlayGames("board");
		again.init();
		assertEquals(100f, again.getAchievementProgression("done"), 0f);
		assertEquals(0f, again.getAchievementProgression("half"), 0f);
	}

	@Test
	public void screensOpenWithTheUnusedRequestCode() {
		answerSignIn("dee");
		games.showLeaderboards();
		ShadowActivity.IntentForResult leaderboards = shadowOf(controller.get()).getNextStartedActivityForResult();
		games.showAchievements();
		ShadowActivity.IntentForResult achievements = shadowOf(controller.get()).getNextStartedActivityForResult();
		// Both screens are opened with RC_UNUSED.
		assertEquals(GooglePlayGames.RC_UNUSED, leaderboards.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", leaderboards.intent.getAction());
		assertEquals(GooglePlayGames.RC_UNUSED, achievements.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", achievements.intent.getAction());
	}
}
