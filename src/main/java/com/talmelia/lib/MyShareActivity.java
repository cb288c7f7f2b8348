package com.talmelia.lib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * The game's main activity: it creates the store, and its handler hands every message that the
 * store posts back to the store on the UI thread.
 */
public class MyShareActivity extends Activity {
	public ProgressDialog progressDialog = null;

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			MyStoreHelper.mStore.handleMessage(msg, this);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Helper.activity = this;
		MyStoreHelper.mStore = new ServerPurchaseStore();
		MyStoreHelper.mStore.setActivity(this);
		MyStoreHelper.mStore.init();
		MyStoreHelper.mStore.loadProducts();
	}

	public Handler getHandler() {
		return handler;
	}

	public String getStringById(int id) {
		return getResources().getString(id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyStoreHelper.mStore.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MyStoreHelper.mStore.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		MyStoreHelper.mStore.onActivityResult(requestCode, resultCode, data);
	}
}
