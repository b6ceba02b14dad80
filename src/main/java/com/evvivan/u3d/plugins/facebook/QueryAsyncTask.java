/*
 * Runs a Facebook query for one path in the background through FacebookPlugin.runQuery. On the
 * main thread, it turns the "status|||payload" result into Unity messages. A "true" status sends
 * success. A JSON error with code 200 clears sessionPending, sends the payload as a query result
 * and retries the pending operations. Other statuses send failure with the raw status, and a null
 * result sends "Unknown error".
 */
package com.evvivan.u3d.plugins.facebook;

import android.os.AsyncTask;

import org.json.JSONObject;

class QueryAsyncTask extends AsyncTask<String, Void, String> {

	final FacebookPlugin outer;

	QueryAsyncTask(FacebookPlugin outer) {
		super();
		this.outer = outer;
	}

	protected String doInBackground(String... paths) {
		return FacebookPlugin.runQuery(outer, paths[0]);
	}

	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		if (result != null) {
			// A result with no separator, for example "true", splits into a single component, and
			// the code sends "Unexpected response.".
			String[] components = result.split("\\|\\|\\|");
			if (components != null && components.length > 1) {
				String status = components[0].trim();
				String payload = components[1];
				if (status.equalsIgnoreCase("true")) {
					UnityMessenger.getInstance().sendSuccess();
				} else {
					try {
						// A status that is not valid JSON throws here, so it ends in
						// sendFailure(status).
						JSONObject errorJson = new JSONObject(status);
						if (errorJson != null && errorJson.has("error")) {
							JSONObject error = errorJson
									.getJSONObject("error");
							if (error != null && error.getInt("code") == 200) {
								outer.sessionPending = false;
								// permission error.
								// open up necessary permission.
								UnityMessenger.getInstance().sendQueryResult(
										payload);
								outer.retryPendingOperations();
								// The early return leaves pendingQuery set so the retry can reuse
								// it.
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

		if (outer.pendingQuery != null)
			outer.pendingQuery = null;
	}
}
