/*
 * Sells in-app products through a server-side payment flow. loadProducts fetches the catalogue as
 * JSON on a background thread and indexes it by SKU. startPurchase remembers the chosen product
 * and opens the payment chooser, and orderCallback then persists the created order under the
 * failed_* keys so it survives restarts; while those keys exist, new purchases are refused.
 * queryOrder polls the server for that order and reports through queryCallback, which posts
 * message codes 10 or 11 to the activity's handler. handleMessage reacts on the handler's thread
 * by showing dialogs (codes 6 and 10), starting a query (9) or completing the purchase (11), which
 * clears the saved keys.
 */
package com.talmelia.lib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.lib.yousgamepay.OrderCallback;
import com.talmelia.lib.yousgamepay.PayCallback;
import com.talmelia.lib.yousgamepay.TalmeliaPaymentChooseActivity;
import com.talmelia.util.HttpJsonLoader;
import com.talmelia.util.SkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerPurchaseStore implements PurchaseStore {
	static final String TAG = "ExampleStore";

	MyShareActivity activity;

	ArrayList<SkuDetails> products = new ArrayList<SkuDetails>();
	/**
	 * Both collections are filled by the loader thread; if a SKU repeats in the response, the map
	 * keeps the last row while the list keeps every row.
	 */
	HashMap<String, SkuDetails> productsBySku = new HashMap<String, SkuDetails>();

	String unlockAllText = null;
	String unlockSmileText = null;

	// 返回码
	public static final int RESULT_ERROR = 0;
	public static final int RESULT_IN_PROGRESS = 1;
	public static final int RESULT_RETRY = 2;
	public static final int RESULT_CANCELLED = 3;

	// 模式设置：
	public static final int MODE_RETRY_ONCE = 1;
	public static final int MODE_RETRY_FOREVER = 2;

	static final int REQUEST_CODE_PAY = 10024;
	public static final String BASE_URL = "https://pay.example/";
	public int mode = MODE_RETRY_ONCE;
	public String orderId = null;
	/**
	 * Set when the server reports a created order, together with orderId.
	 */
	public Date failedTime = null;
	public Date completedTime = null;
	/**
	 * Product of the current purchase, null until startPurchase. completePurchase resets it, and
	 * getPendingSku refills it from storage after a restart.
	 */
	private SkuDetails pendingSku = null;

	/**
	 * The presence of a stored order id under this key is the single signal that an order is
	 * uncompleted, checked by startPurchase and queryPendingOrder.
	 */
	static final String KEY_FAILED_ORDER_ID = "failed_orderID";
	static final String KEY_FAILED_SKU = "failed_sku";
	static final String KEY_FAILED_CHARGE = "failed_charge";
	static final String KEY_UNCOMPLETED_CHARGE_TIME = "uncompleted_charge_time";
	
	/**
	 * Keeps queryPendingOrder from starting a second query thread while one is still running.
	 */
	boolean queryInProgress = false;
	private Thread queryThread;

	@Override
	public void setActivity(MyShareActivity myactivity) {
		this.activity = myactivity;
	}
	
	@Override
	public boolean init() {
		products.clear();
		// Reads resources through activity, so setActivity must be called before init.
		unlockAllText = activity.getResources().getString(R.string.unlock_all_animals);
		unlockSmileText = activity.getResources().getString(R.string.unlock_buy_smile_tip);
		return true;
	}
	
	public void queryPendingOrder(int retryMode) {
		// Nothing is queried unless an order id was saved by orderCallback.
		final String orderId = Helper.getStringForKey(KEY_FAILED_ORDER_ID, null);
		if (orderId != null && queryInProgress == false) {
			//在后台线程查询未完成的订单
			queryThread = new Thread(new Runnable() {
				public void run() {
					Log.d("checkUncompletedOrder ", "Start");
					queryInProgress = true;
					// queryOrder is synchronous here, so the flag stays true until every attempt
					// and callback has finished. retryMode becomes the attempt count and there is
					// no sleep, so MODE_RETRY_ONCE makes exactly one request.
					queryOrder(orderId, retryMode, false, queryCallback);
					queryInProgress = false;
					Log.d("checkUncompletedOrder ", "End");
					
				}
			});

			queryThread.start();


		}		
	}
	
	@Override
	public void loadProducts() {

		queryPendingOrder(MODE_RETRY_ONCE);
		//产品
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// The response is expected as an object whose data.rows array holds one product
				// object per row.
				JSONObject obj = HttpJsonLoader.load(BASE_URL+"paysystem/loadIAP.php?aid="+Helper.getPackageName());
				if(obj!=null){
					JSONArray array;
					try {
						array = obj.getJSONObject("data").getJSONArray("rows");
						int len = array.length();
						
						for(int i=0;i<len;i++){
							JSONObject productJSON = array.getJSONObject(i);
							// The row's JSON text is kept inside SkuDetails, and orderCallback
							// later stores it through getOriginJsonData.
							SkuDetails skuDetails=new SkuDetails(productJSON.toString());
							Log.v(TAG, "get product from website :"+productJSON.toString());
							products.add(skuDetails);
							productsBySku.put(skuDetails.getSku(), skuDetails);
						}
						
													
					} catch (JSONException e) {
						// On a parse error, rows added before the bad one stay in both
						// collections, and completion is still reported as successful.
						e.printStackTrace();
					}
					
					MyStoreHelper.notifyPullProudctsCompleted(true);
				}else{
					MyStoreHelper.notifyPullProudctsCompleted(false);
				}				
			}
		}).start();
	}

	@Override
	public void startPurchase(String sku, String sku_group) {
		
		// 没有未完成的订单时才开始新的支付
		if(Helper.getStringForKey(KEY_FAILED_ORDER_ID, null)==null){
			// Stays null if the SKU is not in the loaded catalogue.
			pendingSku = productsBySku.get(sku);
			//弹出支付界面
			Intent intent = new Intent(activity,
					TalmeliaPaymentChooseActivity.class);
			activity.startActivity(intent);
		}else{
			// onOrderCreated stores this value as epoch milliseconds written as a string.
			long chargetime = Long.valueOf(Helper.getStringForKey(KEY_UNCOMPLETED_CHARGE_TIME, null));
			long currtime = System.currentTimeMillis();
			// The dialog (code 6) appears only within a minute of order creation. For example, an
			// order created at t gives a dialog at t+30000, but nothing happens at t+90000.
			if(currtime-chargetime<60000){
				Message msg = Message.obtain();
				msg.obj = sku;
				msg.what = 6;
				activity.getHandler().sendMessage(msg);
			}
		}
		
	}


	public void queryOrder(String oid,int retrys, boolean waitInbetween, PayCallback callback){
		String url = BASE_URL+"paysystem/queryOrder.php?oid="+oid;
		// A zero or negative count still gives one request.
		if (retrys < 1) {
			retrys = 1;
		}

		boolean processed=false;
		// 在等待模式下一直查询，直到订单被处理
		while (true) {
			// The count drops before each request. With retrys=3 it reads 2, 1, 0 after the three
			// requests, and then the loop stops.
			retrys--;
			try {
				Log.d("query url is ", url);
				byte[] bytes = HttpURLConnectionWrapper.httpGet(url);
	
	
				if (bytes != null && bytes.length>0) {
					String jsonString = new String(bytes);
					Log.d("get server pay params:", jsonString);
					JSONObject jobj = new JSONObject(jsonString);
					boolean success = jobj.getBoolean("success");
					JSONObject data = jobj.getJSONObject("data");
					if (success) {
						// An unprocessed order fires no result callback for this attempt; only the
						// check after the loop reports it.
						processed = data.getBoolean("processed");
						if(processed){
	
							// Each of these reads throws if its field is absent, which ends in the
							// catch and onPayError(0).
							data.getString("channel");
							boolean paid = data.getBoolean("paid");
							String msg = data.getString("failureMsg");
							String code = data.getString("failureCode");
							if (paid) {
								completedTime = new Date();
								callback.onPayResult("SUCCESS");
								
							} else {
								// Any text other than SUCCESS is treated as a failure by
								// queryCallback.
								callback.onPayResult(code + ":" + msg);
							}
						}
					} else {
						Log.d("PAY_GET", "返回错误" + jobj.getString("message"));
						callback.onPayError(2, "服务器请求错误");
					}
				} else {
					Log.d("PAY_GET", "服务器请求错误");
					// Errors are reported per attempt. With retrys=3 and three failed requests,
					// onPayError(2) fires three times, plus once more after the loop.
					callback.onPayError(2, "服务器请求错误");
				}
				if(waitInbetween){
					Thread.sleep(2000);
				}
				
				// The loop continues while the order is unprocessed and attempts remain, or
				// indefinitely when waitInbetween is set.
				if(processed==false&&(retrys>0||waitInbetween)){
					continue;
				}
				if(processed==false){
					callback.onPayError(2, "请稍候再查询!");
				}
				
	
			} catch (Exception e) {
				// Any exception, including a JSON error or an interrupted sleep, ends the loop
				// after one error callback.
				Log.e("PAY_GET", "异常：" + e.getMessage());
				callback.onPayError(0, e.getMessage());
			}
			
			break;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	public void onDestroy() {
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	@Override
	public ArrayList<SkuDetails> getProducts() {
		return products;
	}
	
	@Override
	public void checkUncompletedOrder() {
		
		queryPendingOrder(MODE_RETRY_ONCE);
	}
	
	public void onPurchaseSucceeded() {
		// Called from the query thread; the message hands the completion to the activity's handler
		// (code 11).
		Message msg = Message.obtain();
		msg.what = 11;
		activity.getHandler().sendMessage(msg);
	}
	
	public void onPurchaseFailed() {
		// Hands the failure to the handler as code 10, which shows the retry/remove dialog.
		Message msg = Message.obtain();
		msg.what = 10;
		activity.getHandler().sendMessage(msg);
	}
	
	public void abortCurrentPurchase() {
		// Stops the background query first, so it cannot post a late result after the abort is
		// reported.
		if(queryThread!=null && queryThread.isAlive()){
			queryThread.stop();
			queryThread = null;
		}
		// getPendingSku may restore the product from storage when none is held in memory.
		MyStoreHelper.notifyPurchaseResult(getPendingSku().getSku(), false);
	}
	
	public void abortSavedPurchase() {
		SkuDetails pending = this.pendingSku;
		if (pending != null) {
			MyStoreHelper.notifyPurchaseResult(pending.getSku(), false);
		} else {
			String pendingSku = loadSavedOrder().first.getSku();
			MyStoreHelper.notifyPurchaseResult(pendingSku, false);
		}
	}
	
	public void completePurchase() {
		String sku;
		if (pendingSku != null) {
			sku = pendingSku.getSku();
		} else {
			// Must run before clearFailedOrder below, which deletes the stored SKU JSON that
			// loadSavedOrder reads.
			sku = loadSavedOrder().first.getSku();
		}
		MyStoreHelper.notifyPurchaseResult(sku, true);
		MyStoreHelper.notifyPurchasedSku(sku);

		// Removes the saved order, so startPurchase accepts new purchases again.
		clearFailedOrder();
		pendingSku = null;
	}
	
	public void cancelUncompletedOrder() {
		if(queryThread!=null && queryThread.isAlive()){
			queryThread.stop();
			queryThread = null;
		}
		clearFailedOrder();
	}
	
	public void clearFailedOrder() {
		Helper.deleteValueForKey(ServerPurchaseStore.KEY_FAILED_ORDER_ID);
		Helper.deleteValueForKey(ServerPurchaseStore.KEY_FAILED_SKU);
		Helper.deleteValueForKey(ServerPurchaseStore.KEY_FAILED_CHARGE);
		Helper.deleteValueForKey(ServerPurchaseStore.KEY_UNCOMPLETED_CHARGE_TIME);
	}
	
	/**
	 * Lazily restores the product from the saved order and caches it; it returns null if nothing
	 * is saved.
	 */
	public SkuDetails getPendingSku() {
		if (pendingSku == null) {
			Pair<SkuDetails, String> pending = loadSavedOrder();
			if (pending != null) {
				pendingSku = pending.first;
			}
		}
		return pendingSku;
	}
	
	/**
	 * Returns null unless both the product JSON and the order id are stored, and also when the
	 * stored JSON fails to parse.
	 */
	public Pair<SkuDetails, String> loadSavedOrder() {
		String savedSku = Helper.getStringForKey(ServerPurchaseStore.KEY_FAILED_SKU, null);
		String orderId = Helper.getStringForKey(ServerPurchaseStore.KEY_FAILED_ORDER_ID, null);
		
		if (savedSku != null && orderId != null) {
			try {
				return Pair.create(new SkuDetails(savedSku), orderId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Maps every outcome to a handler message: SUCCESS becomes 11, and any other result or error
	 * becomes 10.
	 */
	public PayCallback queryCallback = new PayCallback() {
		
		@Override
		public void onPayError(int errorCode, String errorInfo) {
			onPurchaseFailed();
		}
		
		@Override
		public void onPayResult(String result) {
			if ("SUCCESS".equals(result)) {
				onPurchaseSucceeded();
				
			} else {
				onPurchaseFailed();
			}
	
		}
	};
	
	/**
	 * Runs once the server has created an order. getPendingSku must be non-null here, so
	 * startPurchase has to have chosen a known product.
	 */
	public OrderCallback orderCallback = new OrderCallback() {
		@Override
		public void onOrderCreated(String orderId, String charge) {
			ServerPurchaseStore.this.orderId = orderId;
			ServerPurchaseStore.this.failedTime = new Date();
			
			Helper.setStringForKey(ServerPurchaseStore.KEY_FAILED_ORDER_ID, orderId);
			Helper.setStringForKey(ServerPurchaseStore.KEY_FAILED_SKU, getPendingSku().getOriginJsonData());
			Helper.setStringForKey(ServerPurchaseStore.KEY_FAILED_CHARGE, charge);
			// Creation time in milliseconds, read by startPurchase for its one-minute window.
			Helper.setStringForKey(ServerPurchaseStore.KEY_UNCOMPLETED_CHARGE_TIME, String.valueOf(System.currentTimeMillis()));
		}
	};
	
	
	@Override
	public void handleMessage(Message msg,final Handler handler) {
		// Code 6 comes from startPurchase when a recent saved order exists.
		if(msg.what==6){
			final String sku = (String)msg.obj;

			// 用户允许取消挂起交易或重试挂起交易
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					// “移除”按钮被点击
					if (button == DialogInterface.BUTTON_POSITIVE) {
						// （剔除）挂起的交易
						((ServerPurchaseStore)MyStoreHelper.mStore).cancelUncompletedOrder();
						MyStoreHelper.notifyPurchaseResult(sku, false);
					} else {
						// 通知该产品购买失败
						MyStoreHelper.notifyPurchaseResult(sku, false);
						dialog.dismiss();
						// “查询”按钮被点击，向服务器查询订单
						Message msg2 = Message.obtain();
						msg2.what = 9;
						handler.sendMessage(msg2);
					}
				}
			};

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			String baseMsg = activity.getStringById(R.string.msg_confirm_exist_uncompleted_order);
			// The dialog uses the saved order directly, so it relies on the keys still being
			// present.
			Pair<SkuDetails, String> pending = ((ServerPurchaseStore)MyStoreHelper.mStore).loadSavedOrder();
			SkuDetails product = pending.first;
			String orderId = pending.second;
			String orderIdTitle = activity.getStringById(R.string.title_order_id);
			String productTitle = activity.getStringById(R.string.title_product_name);
			String productPriceTitle = activity.getStringById(R.string.title_product_price);
			String message = baseMsg + "\n"
					+ activity.getStringById(R.string.title_order_detail) + "\n"
					+ orderIdTitle + orderId + "\n"
					+ productTitle + product.getTitle() + "\n" 
					+ productPriceTitle + product.getPrice();
			
			builder.
					setCancelable(false).
					setTitle(activity.getStringById(R.string.title_confirm_exist_uncompleted_order)).
					setPositiveButton(activity.getStringById(R.string.confirm_button_remove), listener).
					setNegativeButton(activity.getStringById(R.string.confirm_button_query), listener)
					.setMessage(message).show();
		}else if(msg.what==9){
		

			String title = activity.getStringById(R.string.title_check_order_result_from_server);
			String msgstr = activity.getStringById(R.string.msg_inprogress_wait);
			// The progress dialog cannot be cancelled and stays until the query result arrives as
			// code 10 or 11.
			activity.progressDialog = ProgressDialog.show(activity, title, msgstr, true, false);
			
			((ServerPurchaseStore)MyStoreHelper.mStore).queryPendingOrder(MODE_RETRY_ONCE);

		}else if(msg.what==10){
			// 查询订单失败，提示用户
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			
			final ServerPurchaseStore store = (ServerPurchaseStore)MyStoreHelper.mStore;
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int button) {
					if (button == DialogInterface.BUTTON_POSITIVE) {
						
						// Remove clears the saved keys, and "try later" keeps them so a later
						// check queries the same order again.
						store.clearFailedOrder();
						dialog.dismiss();
					} else {
						dialog.dismiss();
					}
				}
			};
			

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			String baseMsg = activity.getStringById(R.string.msg_confirm_exist_uncompleted_order);
			Pair<SkuDetails, String> pending = store.loadSavedOrder();
			SkuDetails sku = pending.first;
			String orderId = pending.second;
			String orderIdTitle = activity.getStringById(R.string.title_order_id);
			String productTitle = activity.getStringById(R.string.title_product_name);
			String productPriceTitle = activity.getStringById(R.string.title_product_price);
			
			String message = baseMsg + "\n"
					+ activity.getStringById(R.string.title_order_detail) + "\n"
					+ orderIdTitle + orderId + "\n"
					+ productTitle + sku.getTitle() + "\n" 
					+ productPriceTitle + sku.getPrice();
			
			builder.setCancelable(false)
			.setTitle(activity.getStringById(R.string.title_check_uncompleted_order_failed))
			.setPositiveButton(activity.getStringById(R.string.confirm_button_remove),listener)
			.setNegativeButton(activity.getStringById(R.string.confirm_button_try_later),listener)
			.setMessage(message)
			.show();
		}else if(msg.what==11){
			// 完成服务器检查支付信息
			
			if (activity.progressDialog != null) {
				activity.progressDialog.dismiss();
				activity.progressDialog = null;
			}
			
			ServerPurchaseStore store = (ServerPurchaseStore)MyStoreHelper.mStore;
			// Reports success, records the SKU as purchased and clears the saved order.
			store.completePurchase();
		}
	}

}
