package com.evvivan.u3d.plugins.common;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity base between the Unity player's activity and MainPlayerActivity.
 */
public class NPUnityPlayerActivity extends UnityPlayerActivity {
}
