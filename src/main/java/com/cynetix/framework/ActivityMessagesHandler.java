package com.cynetix.framework;

import android.content.Intent;

/**
 * What MainPlayerActivity forwards to each handler registered with addActivityMessagesHandler.
 */
public interface ActivityMessagesHandler {

	void onStart();

	void onStop();

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
