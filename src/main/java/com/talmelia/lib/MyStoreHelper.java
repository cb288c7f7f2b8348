package com.talmelia.lib;

import android.util.Log;

/**
 * The game's side of the store bridge. The native game that takes these reports is not part of
 * this code, so each report is written to the log under TAG.
 */
public class MyStoreHelper {
	static final String TAG = "MyStoreHelper";

	public static PurchaseStore mStore;

	public static void notifyPullProudctsCompleted(boolean succeeded) {
		Log.i(TAG, "notifyPullProudctsCompleted " + succeeded);
	}

	public static void notifyPurchaseResult(String sku, boolean succeeded) {
		Log.i(TAG, "notifyPurchaseResult " + sku + " " + succeeded);
	}

	public static void notifyPurchasedSku(String sku) {
		Log.i(TAG, "notifyPurchasedSku " + sku);
	}
}
