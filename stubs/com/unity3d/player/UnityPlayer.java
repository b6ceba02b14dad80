package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Unity player (the engine is not part of this plug-in): it holds the game's
 * activity and, in place of the game's scripts, prints and keeps every message sent to them.
 */
public class UnityPlayer {

	public static Activity currentActivity;

	/** Each message as "object.method(message)", in the order the game received them. */
	public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		messages.add(line);
		System.out.println("game received " + line);
	}
}
