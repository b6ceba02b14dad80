/*
 * Unity player activity that forwards onStart, onStop and onActivityResult to registered handlers
 * in the order they were added, each after the superclass call. Plugins register through
 * addActivityMessagesHandler, found by reflection.
 */
package com.cynetix.framework;

import android.content.Intent;
import android.os.Bundle;

import com.evvivan.u3d.plugins.common.NPUnityPlayerActivity;

import java.util.LinkedList;
import java.util.List;

public class MainPlayerActivity extends NPUnityPlayerActivity {

	protected List<ActivityMessagesHandler> mActivityMessagesHandlers;

	@Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// The list exists only from onCreate on, so registering earlier hits a null list.
		mActivityMessagesHandlers = new LinkedList<ActivityMessagesHandler>();
	}

	@Override
	protected void onStart() {
		super.onStart();

		for(ActivityMessagesHandler handler : mActivityMessagesHandlers) {
			handler.onStart();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		for(ActivityMessagesHandler handler : mActivityMessagesHandlers) {
			handler.onStop();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    
	    for(ActivityMessagesHandler handler : mActivityMessagesHandlers) {
	    	handler.onActivityResult(requestCode, resultCode, data);
	    }
	}
	
	public void addActivityMessagesHandler(ActivityMessagesHandler handler) {
		mActivityMessagesHandlers.add(handler);
	}
	
}
