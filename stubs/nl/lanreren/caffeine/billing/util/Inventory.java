/*
 * Part of the billing stand-in (see IabHelper): the owned items and product details of a
 * query, which the stand-in leaves empty.
 */
package nl.lanreren.caffeine.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public boolean hasDetails(String sku) {
		return skuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}
}
