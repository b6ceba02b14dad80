package com.evvivan.u3d.plugins.common;

import android.content.Intent;

import com.facebook.Session;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity base between the Unity player's activity and MainPlayerActivity. It hands each
 * activity result on to the active Facebook session, so that the SDK's login and permission
 * screens finish.
 */
public class NPUnityPlayerActivity extends UnityPlayerActivity {

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
