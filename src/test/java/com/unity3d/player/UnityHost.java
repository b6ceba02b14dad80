package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * For the tests: runs the main looper, as the Unity player's frames would, until work that the
 * plug-in started on other threads has come back.
 */
public class UnityHost {

	public static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out; the game received " + UnityPlayer.messages);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	public static void runUntilReceived(String message) throws InterruptedException {
		runUntil(() -> UnityPlayer.messages.contains(message));
	}
}
