/*
 * Queries a friend count in the background through FacebookPlugin.runCountQuery and handles the
 * "status|||payload" result on the main thread. "true" stores the count in friendCount and reports
 * success. A JSON error with code 200 clears sessionPending, resends the count as pending and
 * retries. Other results report failure, and a null result reports a network error.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class CountQueryAsyncTask extends AsyncTask<Integer, Void, String> {

	final FacebookPlugin outer;

	CountQueryAsyncTask(FacebookPlugin outer) {
		super();
		this.outer = outer;
	}

	protected String doInBackground(Integer... minVersion) {
		return FacebookPlugin.runCountQuery(outer, minVersion[0]);
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// With no separator, for example "true", the split yields one component, and the
			// result is reported as an unexpected response.
			String[] components = result.split("\\|\\|\\|");
			if (components != null && components.length > 1) {
				String status = components[0].trim();
				String payload = components[1];
				int count = 0;
				try {
					// If parsing fails, count stays 0, and that 0 is what gets stored or sent as
					// pending.
					count = Integer.parseInt(payload);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
				if (status.equalsIgnoreCase("true")) {
					outer.friendCount = count;
					UnityMessenger.getInstance().sendCountSuccess();
				} else {
					try {
						JSONObject errorJson = new JSONObject(status);
						if (errorJson != null && errorJson.has("error")) {
							JSONObject error = errorJson
									.getJSONObject("error");
							if (error != null && error.getInt("code") == 200) {
								outer.sessionPending = false;
								// permission error.
								// open up necessary permission.
								UnityMessenger.getInstance().sendPendingCount(
										new Integer(count));
								outer.retryPendingOperations();
								// This return keeps pendingCountRequest in place for
								// retryPendingOperations.
								return;
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					UnityMessenger.getInstance().reportFailure(status);
				}
			} else {
				UnityMessenger.getInstance().reportFailure(
						"Unexpected response.");
			}
		} else {
			UnityMessenger.getInstance().reportFailure("Network error.");
		}

		// Reached after success or failure and clears the pending count request.
		if (outer.pendingCountRequest != null)
			outer.pendingCountRequest = null;
	}
}
