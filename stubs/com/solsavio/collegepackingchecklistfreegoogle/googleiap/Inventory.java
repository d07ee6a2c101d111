/*
 * Stand-in for the Google Play billing inventory (see IabHelper): the purchases owned, by sku.
 */
package com.solsavio.collegepackingchecklistfreegoogle.googleiap;

import java.util.Map;

public class Inventory {

	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = purchases;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
