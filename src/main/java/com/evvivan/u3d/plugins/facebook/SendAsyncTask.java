/*
 * Sends a Facebook request for one path in the background through FacebookPlugin.runSend. On the
 * main thread, it reports the "status|||payload" result to Unity. "true" sends success. A JSON
 * error whose code is 200 sends the payload back and retries. Any other status sends failure with
 * that status, a missing separator sends "Unexpected response.", and a null result sends "Unknown
 * error". Other than the code 200 path, pendingSend is cleared at the end.
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class SendAsyncTask extends AsyncTask<String, Void, String> {
	
	final FacebookPlugin outer;
	
	SendAsyncTask(FacebookPlugin plugin) {
		super();
		this.outer = plugin;
	}

	protected String doInBackground(String... paths) {
		return FacebookPlugin.runSend(outer, paths[0]);
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// For example, "true|||" splits into one component, because trailing empty strings are
			// dropped, so it counts as unexpected.
			String[] components = result.split("\\|\\|\\|");
			if (components != null && components.length > 1) {
				String status = components[0].trim();
				String payload = components[1];
				if (status.equalsIgnoreCase("true")) {
					UnityMessenger.getInstance().sendSuccess();
				} else {
					try {
						// A status that is not valid JSON throws, is caught, and falls through to
						// sendFailure with the raw status.
						JSONObject errorJson = new JSONObject(status);
						if (errorJson != null && errorJson.has("error")) {
							JSONObject error = errorJson
									.getJSONObject("error");
							// Code 200 hands the payload back and retries; the return skips
							// clearing pendingSend.
							if (error != null && error.getInt("code") == 200) {
								outer.sessionPending = false;
								// permission error.
								// open up necessary permission.
								UnityMessenger.getInstance().sendQueryResult(
										payload);
								outer.retryPendingOperations();
								return;
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
					UnityMessenger.getInstance().sendFailure(status);
				}
			} else {
				UnityMessenger.getInstance().sendFailure(
						"Unexpected response.");
			}
		} else {
			UnityMessenger.getInstance().sendFailure("Unknown error");
		}

		if (outer.pendingSend != null)
			outer.pendingSend = null;

	}

}
