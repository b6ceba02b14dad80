package com.cynetix.framework.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details (JSON) as the billing service returns them.
 */
public class SkuDetails {

	final String mSku;
	private final String mPrice;

	SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mSku = details.getString("productId");
		mPrice = details.optString("price");
	}

	public String getPrice() {
		return mPrice;
	}
}
