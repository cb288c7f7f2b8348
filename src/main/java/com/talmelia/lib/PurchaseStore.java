package com.talmelia.lib;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.talmelia.util.SkuDetails;

import java.util.ArrayList;

public interface PurchaseStore {
	void setActivity(MyShareActivity myactivity);

	boolean init();

	void loadProducts();

	void startPurchase(String sku, String sku_group);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onResume();

	void onPause();

	ArrayList<SkuDetails> getProducts();

	void checkUncompletedOrder();

	void handleMessage(Message msg, Handler handler);
}
