/*
 * Stand-in for a Google Play billing purchase (see IabHelper), read from its purchase data: a JSON
 * object with orderId, productId, purchaseTime and developerPayload.
 */
package com.solsavio.collegepackingchecklistfreegoogle.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final String developerPayload;

	public Purchase(String purchaseData) throws JSONException {
		JSONObject json = new JSONObject(purchaseData);
		orderId = json.optString("orderId");
		sku = json.getString("productId");
		purchaseTime = json.optLong("purchaseTime");
		developerPayload = json.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
