/*
 * IabHelper's query fills the package-private maps on its worker thread, and the caller then reads
 * them through the getters.
 */
package com.cynetix.framework.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The owned purchases and the product details that a query returned.
 */
public class Inventory {

	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public List<Purchase> getAllPurchases() {
		// A new list on each call, so changing it leaves the inventory as it is; its order follows
		// the map and is unspecified.
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}

	public boolean hasDetails(String sku) {
		return mSkuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
