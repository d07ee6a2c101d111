/*
 * Stand-in for the Google Play billing service, which can't be had here. It answers unpaid: setup
 * succeeds, the inventory holds only purchases that came back earlier through handleActivityResult,
 * and launchPurchaseFlow only keeps the request, since there is no store here to buy from.
 */
package com.solsavio.collegepackingchecklistfreegoogle.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONException;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	/** Purchases made earlier on this device, as their purchase data by sku. */
	private final SharedPreferences purchases;
	private int requestCode = -1;
	private OnIabPurchaseFinishedListener purchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		purchases = context.getSharedPreferences("iab_purchases", Context.MODE_PRIVATE);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		Map<String, Purchase> owned = new HashMap<String, Purchase>();
		try {
			for (Object purchaseData : purchases.getAll().values()) {
				Purchase purchase = new Purchase((String) purchaseData);
				owned.put(purchase.getSku(), purchase);
			}
		} catch (JSONException e) {
			listener.onQueryInventoryFinished(new IabResult(6, "Unreadable purchase: " + e.getMessage()), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(owned));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String developerPayload) {
		this.requestCode = requestCode;
		this.purchaseListener = listener;
	}

	/**
	 * Takes the result for the kept request only: RESULT_OK with INAPP_PURCHASE_DATA is a purchase,
	 * any other answer a failed one.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		if (resultCode == Activity.RESULT_OK && purchaseData != null) {
			try {
				Purchase purchase = new Purchase(purchaseData);
				purchases.edit().putString(purchase.getSku(), purchaseData).commit();
				purchaseListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
				return true;
			} catch (JSONException e) {
				// unreadable purchase data is a failed purchase, as below
			}
		}
		purchaseListener.onIabPurchaseFinished(new IabResult(-1005, "Purchase not made, result " + resultCode), null);
		return true;
	}

	public void dispose() {
		purchaseListener = null;
	}
}
