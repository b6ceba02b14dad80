/*
 * Fetches a friend count in the background through FacebookPlugin.runCountFetch, then reads the
 * "status|||payload" result on the main thread and reports to Unity. A "true" status stores the
 * parsed count in the plugin's friendCount. A JSON error with code 200 clears sessionPending,
 * sends the count back as pending and asks the plugin to retry. Any other result is reported as a
 * failure.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class CountFetchAsyncTask extends AsyncTask<Integer, Void, String> {
	
	final FacebookPlugin outer;
	
	CountFetchAsyncTask(FacebookPlugin plugin) {
		super();
		this.outer = plugin;
	}

	protected String doInBackground(Integer... minVersion) {
		return FacebookPlugin.runCountFetch(outer, minVersion[0]);
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// The regex splits on the literal three-bar separator, so "true|||12" gives status
			// "true" and payload "12".
			String[] components = result.split("\\|\\|\\|");
			if (components != null && components.length > 1) {
				String status = components[0].trim();
				String payload = components[1];
				int count = 0;
				try {
					// A non-numeric payload prints the trace and leaves count at 0.
					count = Integer.parseInt(payload);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				if (status.equalsIgnoreCase("true")) {
					outer.friendCount = count;
					UnityMessenger.getInstance().sendCountSuccess();
				} else {
					try {
						// A status that is not JSON throws here, is caught, and falls through to
						// reportFailure with the raw status.
						JSONObject errorJson = new JSONObject(status);
						if (errorJson != null && errorJson.has("error")) {
							JSONObject error = errorJson
									.getJSONObject("error");
							if (error != null && error.getInt("code") == 200) {
								outer.sessionPending = false;
								// permission error.
								// open up necessary permission.
								UnityMessenger.getInstance().sendPendingCount(new Integer(count));
								outer.retryPendingOperations();
								// Returning here skips the clear at the end, so
								// pendingCountRequest stays set for the retry.
								return;
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					UnityMessenger.getInstance().reportFailure(status);
				}
			} else {
				UnityMessenger.getInstance().reportFailure("Unexpected response.");
			}
		} else {
			UnityMessenger.getInstance().reportFailure("Network error.");
		}

		// Success and every failure path end here and drop the pending count request.
		if (outer.pendingCountRequest != null)
			outer.pendingCountRequest = null;
	}

}
