/*
 * Takes one in-app purchase through a payment screen. It shows the pending product from the shared
 * ServerPurchaseStore and asks the order server for an order on a worker thread. It hands the
 * returned credential to WeChat Pay when store.mode is 2, or to Alipay for any other mode, and
 * then asks the server to confirm the payment. Worker threads and payment callbacks do not touch
 * views: they post Message codes to handler, which records the matching STATUS value in status and
 * redraws through updateStatus. WeChat code 0 and Alipay 9000 or 8000 lead to queryPayResult,
 * whose queryCallback posts the check outcome. The screen's own exits (success, the completed
 * button, home and back) go through finishWithResult, which settles the store's saved purchase and
 * opens MyShareActivity.
 */
package com.talmelia.lib.yousgamepay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.lib.Helper;
import com.talmelia.lib.HttpURLConnectionWrapper;
import com.talmelia.lib.MyShareActivity;
import com.talmelia.lib.MyStoreHelper;
import com.talmelia.lib.ServerPurchaseStore;
import com.talmelia.util.SkuDetails;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Implements View.OnClickListener itself, so the three buttons share onClick, which tells them
 * apart by reference.
 */
public class TalmeliaPayActivity extends Activity implements View.OnClickListener {
    private static String TAG = "TalmeliaPayActivity";
    private TextView productTitleView, productPriceView,
            payChannelView, orderIdView, orderTimeView,
            orderStatusView, payTimeView, statusMsgView;
    private Button payCompletedButton, payAgainButton, needSupportButton;
    private ProgressBar progressBar;
    /**
     * Reassigned by every requestOrder call, so after a pay-again click it refers only to the
     * newest order thread.
     */
    private Thread payThread = null;
    /**
     * Created lazily on the first WeChat order with the app ID passed in, then reused; a later
     * call with another ID keeps the first instance.
     */
    private IWXAPI wxApi = null;
    // 标记是否正在支付
    private boolean paying = false;

    // 需要弹出对话框的错误
    public static int MSG_ERROR = 0;
    // 支付错误
    public static int MSG_PAY_FAILED = 1;
    // 支付已被用户取消
    public static int MSG_PAY_CANCELED = 2;
    // 对帐成功
    public static int MSG_CHECK_SUCCESS = 3;
    // 对帐失败
    public static int MSG_CHECK_FAILED = 4;
    // 订单已生成，但未进行支付
    public static int MSG_ORDER_CREATED = 5;
    // 正在支付请求
    public static int MSG_PAYING = 6;
    // 正在查询服务器
    public static int MSG_QUERYING = 7;
    // 查询服务器失败
    public static int MSG_QUERY_FAILED = 8;
    public static int MSG_RESERVED =9;

    // 用户改变状态
    // 默认状态，等待支付
    public static final int STATUS_IDLE = 0x00;
    // 生成订单成功
    public static final int STATUS_ORDER_CREATED = 0x01;
    // 正在调用第三方支付
    public static final int STATUS_PAYING = 0x02;
    //正在查询第三方支付状态
    public static final int STATUS_QUERYING = 0x04;
    // 查询第三方支付结果失败
    public static final int STATUS_QUERY_FAILED = 0x08;
    // 第三方支付成功
    public static final int STATUS_PAID = 0x10;
    // 第三方支付结果与服务器未匹配
    public static final int STATUS_CHECK_FAILED = 0x20;
    // 第三方支付失败
    public static final int STATUS_PAY_ERROR = 0x40;
    // 用户取消第三方支付
    public static final int STATUS_CANCELED_BY_USER = 0x80;
    // 订单被取消
    public static final int STATUS_CANCELED = 0x100;

    /**
     * Holds exactly one STATUS_ value and is only compared with == and !=; apart from STATUS_IDLE
     * the values are single bits, but they are never combined. It is -1 until onCreate sets
     * STATUS_IDLE, and after that it changes only inside handler.
     */
    private int status = -1;

    /**
     * Value of the "mode" extra that makes onNewIntent read wxpayRespCode and pass it to
     * onWxPayResult.
     */
    public static int MODE_WXPAY_RESULT = 0x01;
    public static int MODE_DEFAULT = 0x02;
    /**
     * Built with the no-argument constructor during field initialisation, so it runs on the thread
     * that constructs the activity, the main thread for a normal launch, and it can update views
     * for worker threads. Each branch sets status before calling updateStatus, which reads that
     * field.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg){
            // Cast on every message; MyStoreHelper.mStore must hold a ServerPurchaseStore or this
            // throws ClassCastException, and the same cast recurs throughout the class.
            final ServerPurchaseStore store = (ServerPurchaseStore)MyStoreHelper.mStore;
            // MSG_ERROR leaves status and the buttons as they were; only the dialog reports the
            // failure.
            if(msg.what == MSG_ERROR) {
                paying = false;
                Log.d(TAG, " show 消息");
                String errMsg = (String) msg.obj;
                // A screen closed while the order was requested has already aborted the purchase
                // and has no window left for a dialog.
                if(isFinishing())
                    return;
                // Not cancelable, so back or an outside tap cannot close it; only the confirm
                // button runs the cleanup below.
                new AlertDialog.Builder(TalmeliaPayActivity.this)
                        .setTitle(getStringRes(R.string.title_failed))
                        .setCancelable(false)
                        .setMessage(errMsg)
                        .setPositiveButton(
                                getStringRes(R.string.confirm_button_yes),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        // Aborts the saved purchase before clearing the
                                        // failed-order record, the same order finishWithResult
                                        // uses for a failure; the activity itself stays open.
                                        store.abortSavedPurchase();
                                        store.clearFailedOrder();
                                        dialog.dismiss();
                                    }
                                }).create().show();
            }else if(msg.what == MSG_ORDER_CREATED) {
                Log.d(TAG, "  已生成订单");
                // updateStatus has an empty branch for STATUS_ORDER_CREATED, so this only records
                // the status.
                status = STATUS_ORDER_CREATED;
                updateStatus(null);
            }
            else if(msg.what == MSG_PAYING) {
                Log.d(TAG, " show 正在请求支付");
                status = STATUS_PAYING;
                updateStatus(null);
            }
            else if(msg.what == MSG_PAY_FAILED) {
                paying = false;
                Log.d(TAG, " show 支付失败");
                status = STATUS_PAY_ERROR;
                // msg.obj is the text appended after the pay-uncompleted title, for example 网络连接出错
                // from an Alipay 6002 result.
                updateStatus((String) msg.obj);
            }
            else if(msg.what == MSG_PAY_CANCELED) {
                paying = false;
                Log.d(TAG, " 用户取消支付");
                status = STATUS_CANCELED_BY_USER;
                updateStatus(null);
            }
            else if(msg.what == MSG_QUERYING) {
                Log.d(TAG, " show 正在查询支付结果");
                status = STATUS_QUERYING;
                updateStatus(null);
            }
            else if(msg.what == MSG_QUERY_FAILED) {
                Log.d(TAG, " show 查询支付结果失败");
                String errMsg = (String) msg.obj;
                status = STATUS_QUERY_FAILED;
                // errMsg replaces the whole status line; queryCallback prefixes it with its own
                // explanation.
                updateStatus(errMsg);
            }
            else if(msg.what == MSG_CHECK_SUCCESS) {
                Log.d(TAG, " show 订单支付核对成功");
                paying = false;
                status = STATUS_PAID;
                updateStatus(null);
                // Runs in the same message as the redraw above, so the paid labels stay on screen
                // only until the activity closes.
                finishWithResult(true);
            }
            else if(msg.what == MSG_CHECK_FAILED) {
                Log.d(TAG, " show 订单支付核对未成功");
                paying = false;
                status = STATUS_CHECK_FAILED;
                // The order is not aborted here; the re-enabled payCompleted button then runs
                // queryPayResult again instead of closing, see onClick.
                updateStatus(null);
            }
        }
    };

    private String getStringRes(int id) {
        return getResources().getString(id);
    }

    /**
     * Must run after setContentView, since every findViewById here expects the pay_result layout.
     * All texts start empty and the three buttons disabled until a status that offers a choice
     * enables them again.
     */
    private void initViews() {
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; the up arrow is then not
        // shown and the home case in onOptionsItemSelected does not fire.
        if(null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
        payAgainButton = findViewById(R.id.payAgain);
        payAgainButton.setOnClickListener(this);
        payCompletedButton = findViewById(R.id.payCompleted);
        payCompletedButton.setOnClickListener(this);
        needSupportButton = findViewById(R.id.needSupport);
        needSupportButton.setOnClickListener(this);
        productTitleView = findViewById(R.id.productTitle);
        productTitleView.setText("");
        productPriceView = findViewById(R.id.productPrice);
        productPriceView.setText("");
        payChannelView = findViewById(R.id.payChannel);
        payChannelView.setText("");
        orderIdView = findViewById(R.id.orderID);
        orderIdView.setText("");
        orderStatusView = findViewById(R.id.orderStatus);
        orderStatusView.setText("");
        orderTimeView = findViewById(R.id.orderTime);
        orderTimeView.setText("");
        payTimeView = findViewById(R.id.payTime);
        payTimeView.setText("");

        statusMsgView = findViewById(R.id.statusMsg);
        statusMsgView.setText("");

        progressBar = findViewById(R.id.progressBar1);
        progressBar.setIndeterminate(true);

        setButtonsEnabled(false);
    }

    /**
     * The three buttons are always switched together; no state enables only some of them.
     */
    void setButtonsEnabled(boolean value) {
        payCompletedButton.setEnabled(value);
        payAgainButton.setEnabled(value);
        needSupportButton.setEnabled(value);
    }

    /**
     * Runs the order request on a new thread because the HTTP call blocks. Each call, including
     * one from pay again, starts another thread and another order request.
     */
    void requestOrder() {
        final ServerPurchaseStore store = (ServerPurchaseStore)MyStoreHelper.mStore;
        // 2: wxpay
        if(store.mode == 2) {
            payThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    // store.orderCallback receives the order number and data JSON only after the
                    // WeChat request has been sent.
                    requestWxOrder(store.getPendingSku(), Helper.getWechatAppID(), store.orderCallback);
                }
            });
            payThread.start();
        }
        else {
            payThread = new Thread(new Runnable(){
                @Override
                public void run() {
                    requestAlipayOrder(store.getPendingSku(), store.orderCallback);
                }
            });
            payThread.start();
        }
    }
    /**
     * Opens MyShareActivity after success and failure alike, then settles the store:
     * completePurchase on success, otherwise abortSavedPurchase plus clearFailedOrder. The clear
     * is skipped in STATUS_CHECK_FAILED, so the record of an order whose server check did not
     * return SUCCESS is kept. finish() comes after the store calls.
     */
    void finishWithResult(boolean isSucceeded) {
        Intent intent = new Intent(this, MyShareActivity.class);
        startActivity(intent);
        ServerPurchaseStore store = (ServerPurchaseStore) MyStoreHelper.mStore;
        if(isSucceeded) {
            store.completePurchase();
        }
        else {
            store.abortSavedPurchase();
            if(status != STATUS_CHECK_FAILED){
                store.clearFailedOrder();
            }
        }
        finish();
    }
    @Override
    public void onClick(View v) {
        // Pay again issues a fresh order request. The buttons are disabled straight afterwards, so
        // no second click can start another thread before a new status arrives.
        if (v == payAgainButton) {
            requestOrder();
            setButtonsEnabled(false);
        } else if (v == needSupportButton) {
            // Only opens the support URL from resources; the activity stays open and its buttons
            // stay disabled.
            setButtonsEnabled(false);
            Helper.openURL(getStringRes(R.string.support_url));
        } else if (v == payCompletedButton) {
            // In STATUS_CHECK_FAILED this button asks the server again; in every other status it
            // ends the screen as a failure.
            if (status == STATUS_CHECK_FAILED)
                queryPayResult();
            else
                finishWithResult(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // The up arrow abandons the purchase even while paying is set, unlike the back key.
            case android.R.id.home:
                finishWithResult(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, " onKeyDown");
        // Only the first press of back, not a key repeat, ends the screen as a failure, and only
        // while no payment is pending. Other keys, and back while paying is set, return false
        // without calling super.onKeyDown.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0
                && !paying) {
            finishWithResult(false);
            return true;
        }
        return false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, " onCreate");
        setContentView(R.layout.pay_result);
        status = STATUS_IDLE;
        initViews();

        final ServerPurchaseStore store = (ServerPurchaseStore)MyStoreHelper.mStore;
        // A null pending SKU throws here, since its title is read directly; title and price are
        // shown before any order exists.
        SkuDetails product = store.getPendingSku();
        productTitleView.setText(product.getTitle());
        productPriceView.setText(product.getPrice());

        // 1: alipay, 2: wxpay
        if(store.mode == 1){
            payChannelView.setText(getStringRes(R.string.channel_alipay));
        }
        else if(store.mode == 2){
            payChannelView.setText(getStringRes(R.string.channel_wxpay));
        }

        // The order request starts at once, so the screen opens with its buttons disabled while
        // the worker thread runs.
        requestOrder();
    }

    /**
     * update status information
     * @param msg : Optional text information
     */
    void updateStatus(String msg) {
        Log.d(TAG, " updateStatus start");
        // Each branch sets only some views and leaves the rest with their last text; a status with
        // no branch, such as -1, changes nothing.
        if(status == STATUS_IDLE) {
            orderStatusView.setText(getStringRes(R.string.order_status_uncreated));
            statusMsgView.setText(getStringRes(R.string.title_create_order_inprogress));
        }
        else if(status == STATUS_ORDER_CREATED) {

        }
        else if(status == STATUS_PAYING) {
            // Buttons stay disabled while the payment runs and are enabled again by the outcome
            // branches below.
            setButtonsEnabled(false);
            final ServerPurchaseStore store = (ServerPurchaseStore) MyStoreHelper.mStore;
            // String.valueOf turns a null orderId into the text null instead of throwing;
            // MSG_PAYING is posted only after onOrderCreated has been given the order number.
            orderIdView.setText(String.valueOf(store.orderId));
            // Formats in the device's default time zone, with Z adding the numeric offset after
            // hours and minutes.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");
            orderTimeView.setText(dateFormat.format(store.failedTime));

            orderStatusView.setText(getStringRes(R.string.order_status_paying));

            String channelName = getStringRes(R.string.channel_alipay);
            if (store.mode == 2) {
                channelName = getStringRes(R.string.channel_wxpay);
            }
            // The tip is prefix, space, channel name, space, suffix; the channel follows
            // store.mode with the same Alipay default as requestOrder.
            String tip = getStringRes(R.string.msg_waiting_purhcase_preffix)
                    + " " + channelName + " " +
                    getStringRes(R.string.msg_waiting_purhcase_suffix);
            statusMsgView.setText(tip);
        }
        else if(status == STATUS_PAID) {
            orderStatusView.setText( getStringRes(R.string.order_status_payed));
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmZ");
            final ServerPurchaseStore store = (ServerPurchaseStore) MyStoreHelper.mStore;
            // completedTime is read here, before finishWithResult calls completePurchase in the
            // same handler message.
            payTimeView.setText(dateFormat.format(store.completedTime));
            statusMsgView.setText(getStringRes(R.string.title_order_completed));
            setButtonsEnabled(true);
        }
        else if(status == STATUS_CHECK_FAILED) {
            orderStatusView.setText(getStringRes(R.string.order_status_payed_check_not_succeed));
            statusMsgView.setText(getStringRes(R.string.msg_purchase_check_not_success));
            setButtonsEnabled(true);
        }
        else if (status == STATUS_QUERYING){
            // Querying changes only the message line; the buttons and the order-status text keep
            // their previous state.
            statusMsgView.setText(getStringRes(R.string.title_check_order_result_from_server));
        }
        else if (status == STATUS_QUERY_FAILED) {
            // msg is used only for this status and STATUS_PAY_ERROR; every other branch ignores it.
            statusMsgView.setText(msg);
            setButtonsEnabled(true);
        }
        else if (status == STATUS_CANCELED_BY_USER) {
            orderStatusView.setText(getStringRes(R.string.order_status_pay_canceled));
            statusMsgView.setText(getStringRes(R.string.msg_confirm_user_cancel));
            setButtonsEnabled(true);
        }
        else if (status == STATUS_PAY_ERROR) {
            orderStatusView.setText(getStringRes(R.string.order_status_pay_error));
            // Joined with a full-width colon; every MSG_PAY_FAILED sender in this class puts text
            // in msg.obj.
            statusMsgView.setText(getStringRes(R.string.title_order_check_pay_uncompleted) + "：" + msg);
            setButtonsEnabled(true);
        }
        else if (status == STATUS_CANCELED) {
            orderStatusView.setText(getStringRes(R.string.order_status_pay_error));
            statusMsgView.setText(getStringRes(R.string.order_status_canceled));
            setButtonsEnabled(true);
        }
        Log.d(TAG, " updateStatus completed");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, " onNewIntent");
        // A missing mode extra reads as 0, which is not MODE_WXPAY_RESULT. A missing code reads as
        // -3, which onWxPayResult does not match, so it only clears paying.
        int mode = intent.getIntExtra("mode", 0);
        if(mode == MODE_WXPAY_RESULT) {
            int code = intent.getIntExtra("wxpayRespCode", -3);
            onWxPayResult(code);
        }
        else {
            mode = MODE_DEFAULT;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, " onConfigurationChanged");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, " onResume");
    }

    /**
     * query
     */
    private void queryPayResult() {
        // Posts MSG_QUERYING first, then runs queryOrder on a new thread; the outcome reaches
        // handler through queryCallback.
        final ServerPurchaseStore store = (ServerPurchaseStore) MyStoreHelper.mStore;
        Message msg = Message.obtain();
        msg.what = MSG_QUERYING;
        handler.sendMessageDelayed(msg, 10);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The in-memory orderId is preferred; when it is null, the second element of the
                // order saved by the store is used. If both are missing, null is passed on.
                String orderId = store.orderId;
                if(null == orderId){
                    Pair<?, String> res = store.loadSavedOrder();
                    if(null != res) {
                        orderId = res.second;
                    }
                }
                store.queryOrder(orderId, 3, false, queryCallback);
            }
        }).start();
    }

    /**
     * Both methods only post messages, so views are updated on handler's thread whichever thread
     * queryOrder calls back on.
     */
    public PayCallback queryCallback = new PayCallback() {
        @Override
        public void onPayError(int code, String errmsg) {
            Message msg = Message.obtain();
            msg.obj = "查询支付状态失败，原因：" + errmsg;
            msg.what = MSG_QUERY_FAILED;
            handler.sendMessageDelayed(msg, 10);
        }

        @Override
        public void onPayResult(String result) {
            // Only the exact, case-sensitive text SUCCESS confirms payment. Any other result, null
            // included, becomes MSG_CHECK_FAILED carrying the result, which handler does not
            // display.
            if("SUCCESS".equals(result)) {
                Message msg = Message.obtain();
                msg.what = MSG_CHECK_SUCCESS;
                handler.sendMessageDelayed(msg, 10);
            }
            else {
                Message msg = Message.obtain();
                msg.obj = result;
                msg.what = MSG_CHECK_FAILED;
                handler.sendMessageDelayed(msg, 10);
            }
        }
    };

    /**
     * onNewIntent calls this on the main thread. 0 goes to the server check, and -1 and -2 post
     * failure or cancel; any other code only clears paying and leaves the screen as it was.
     */
    public void onWxPayResult(int code) {
        paying = false;
        Log.d(TAG, "notifyWxPayResult " + code);

        if (code == 0) {
            queryPayResult();
        }
        else if(code == -1) {
            Log.d(TAG, "notifyWxPayResult 错误");
            Message msg = Message.obtain();
            msg.obj = "支付发生了错误。";
            msg.what = MSG_PAY_FAILED;
            handler.sendMessageDelayed(msg, 10);
        }
        else if(code == -2){
            Log.d(TAG, "notifyWxPayResult 用户取消");
            Message msg = Message.obtain();
            msg.what = MSG_PAY_CANCELED;
            handler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Runs on the Alipay payment thread, so it only posts messages or calls queryPayResult, which
     * itself posts and spawns a thread. 9000 and 8000 both go to the server check and 6001 is a
     * user cancel. Every other status, null included, is a failure, and 6002 gets a network-error
     * text.
     */
    public void notifyAliPayResult(String resultContent) {
        paying = false;
        Log.d(TAG, "notifyAliPayResult " + resultContent);

        AlipayResult res = new AlipayResult(resultContent);

        String resultStatus = res.getResultStatus();
        if (TextUtils.equals(resultStatus, "9000")) {
            Log.d(TAG, "notifyAliPayResult 成功");
            queryPayResult();
        }
        else if(TextUtils.equals(resultStatus, "8000")){
            queryPayResult();
        }
        else  if(TextUtils.equals(resultStatus, "6001")){
            Log.d(TAG, "notifyAliPayResult 用户取消");
            Message msg = Message.obtain();
            msg.what = MSG_PAY_CANCELED;
            handler.sendMessageDelayed(msg, 10);
        }
        else {
            String strMsg = "订单支付失败";
            if(TextUtils.equals(resultStatus, "6002")) {
                strMsg = "网络连接出错";
            }
            Message msg = Message.obtain();
            msg.obj = strMsg;
            msg.what = MSG_PAY_FAILED;
            handler.sendMessageDelayed(msg, 10);
        }
    }
    /**
     * Runs on the order thread from requestOrder and reports only through handler. It posts
     * MSG_ERROR for too little WeChat support and for an empty, refused or unparsable reply.
     * Otherwise it posts MSG_ORDER_CREATED, then MSG_PAY_FAILED if sendReq fails, or MSG_PAYING
     * after the order callback.
     */
    public void requestWxOrder(SkuDetails productDetails, String appId, OrderCallback callback) {
        if(null == wxApi) {
            wxApi = WXAPIFactory.createWXAPI(this, appId);
        }
        // wxpay is refused when the reported support API is below the SDK's pay threshold.
        // MSG_ERROR is sent and the method returns before any order request.
        boolean isSysSupportPay = wxApi.getWXAppSupportAPI() >= Build.PAY_SUPPORTED_SDK_INT;
        if(!isSysSupportPay) {
            Message msg = Message.obtain();
            msg.obj = "请安装最新版本微信客户端";
            msg.what = MSG_ERROR;
            handler.sendMessageDelayed(msg, 10);
            return;
        }

        String packageName = Helper.getPackageName();
        // The query carries the channel, the app's package name as aid and the SKU as pid.
        String payQuery = "https://shop.example/paysystem/getOrder.php?channel=wxpay&aid="
                + packageName + "&pid=" + productDetails.getSku();

        Log.d("get order url :", payQuery);
        PayReq req;
        String orderNo;
        try {
            // httpGet blocks on the network; a null or empty body is treated as a server error and
            // never parsed.
            byte[] buf = HttpURLConnectionWrapper.httpGet(payQuery);
            if (buf != null && buf.length > 0) {
                // new String(buf) decodes with the platform default charset, which is UTF-8 on
                // Android.
                String content = new String(buf);
                Log.d("get get order pay params:", content);
                JSONObject json = new JSONObject(content);

                // getBoolean throws when success is missing or not boolean-like, and the catch
                // below turns that into MSG_ERROR.
                boolean success = json.getBoolean("success");
                // A refusal needs no data object; its message is shown.
                JSONObject dataJson = success ? json.getJSONObject("data") : null;

                if (success) {
                    //订单创建成功
                    Message msg = Message.obtain();
                    // Posted before the credential is checked, so a reply with success true but no
                    // credential sends this and then MSG_ERROR.
                    msg.what = MSG_ORDER_CREATED;
                    handler.sendMessageDelayed(msg, 10);

                    if (dataJson.has("credential")) {
                        String credential = dataJson.getString("credential");
                        // credential holds a JSON object encoded as a string, so it is parsed a
                        // second time; each getString throws on a missing key and ends in the
                        // catch.
                        JSONObject credObj = new JSONObject(credential);
                        req = new PayReq();
                        req.appId = credObj.getString("appid");
                        req.partnerId = credObj.getString("partnerid");
                        req.prepayId = credObj.getString("prepayid");
                        req.nonceStr = credObj.getString("noncestr");
                        req.timeStamp = credObj.getString("timestamp");
                        req.packageValue = credObj.getString("package");
                        req.sign = credObj.getString("sign");
                        req.extData = "app data"; // optional

                        // checkArgs is only logged; the request is sent whether it passed or not.
                        boolean check  = req.checkArgs();
                        Log.d("PayReq checkArgs ", check ? "success" : "failed");
                        Log.d("PayReq Args ", req.appId + "," + req.partnerId + "," + req.prepayId + "," + req.nonceStr +
                                "," + req.timeStamp + "," + req.packageValue + "," + req.sign);
                        // sendReq returns without waiting for payment; the outcome arrives later
                        // through onNewIntent and onWxPayResult. A request that was not sent gets
                        // no outcome, so it fails here.
                        if(!wxApi.sendReq(req)) {
                            msg = Message.obtain();
                            msg.obj = "支付发生了错误。";
                            msg.what = MSG_PAY_FAILED;
                            handler.sendMessage(msg);
                            return;
                        }

                        // paying is set only after sendReq succeeded; then the order number and
                        // the full data JSON go to the callback before MSG_PAYING is posted.
                        paying = true;
                        orderNo = dataJson.getString("order_no");
                        callback.onOrderCreated(orderNo, dataJson.toString());

                        msg = Message.obtain();
                        msg.what = MSG_PAYING;
                        handler.sendMessage(msg);
                    } else {
                        Message msg1 = Message.obtain();
                        msg1.obj = "支付凭证数据返回错误!";
                        msg1.what = MSG_ERROR;
                        handler.sendMessage(msg1);
                        Log.e("PAY_GET", "返回错误" + "支付凭证数据返回错误!");
                    }
                } else {
                    // A refused order shows the server's message; a missing message key throws and
                    // shows the exception text instead.
                    String msg = json.getString("message");
                    Log.e("PAY_GET", "返回错误" + msg);
                    Message msg1 = Message.obtain();
                    msg1.obj = msg;
                    msg1.what = MSG_ERROR;
                    handler.sendMessage(msg1);
                }
            } else {
                Log.e("PAY_GET", "服务器请求错误");
                Message msg1 = Message.obtain();
                msg1.obj = "服务器请求错误";
                msg1.what = MSG_ERROR;
                handler.sendMessage(msg1);
            }
        } catch (Exception e) {
            // Reaches here for JSON errors, for failures inside httpGet, and for anything thrown
            // by the order callback; the exception message becomes the dialog text.
            Log.e("PAY_GET", "异常：" + e.getMessage());
            Message msg1 = Message.obtain();
            msg1.obj = "异常：" + e.getMessage();
            msg1.what = MSG_ERROR;
            handler.sendMessage(msg1);
        }
    }

    /**
     * Handles the request and reply the same way as requestWxOrder with channel alipay, with two
     * differences: no client check is made, and the credential string goes unparsed to PayTask.pay
     * on a thread of its own.
     */
    public void requestAlipayOrder(SkuDetails productDetails, OrderCallback callback) {

        String packageName = Helper.getPackageName();
        String payQuery = "https://shop.example/paysystem/getOrder.php?channel=alipay&aid="
                + packageName + "&pid=" + productDetails.getSku();
        Log.d("get order url :", payQuery);
        final String credential;
        String orderNo;
        try {
            byte[] buf = HttpURLConnectionWrapper.httpGet(payQuery);
            if (buf != null && buf.length > 0) {
                String content = new String(buf);
                Log.d("get get order pay params:", content);
                JSONObject json = new JSONObject(content);

                boolean success = json.getBoolean("success");
                JSONObject dataJson = success ? json.getJSONObject("data") : null;

                if (success) {
                    //订单创建成功
                    Message msg = Message.obtain();
                    msg.what = MSG_ORDER_CREATED;
                    handler.sendMessage(msg);

                    if (dataJson.has("credential")) {
                        credential = dataJson.getString("credential");
                        // PayTask.pay blocks until the Alipay flow returns its result string; on
                        // this separate thread the order thread meanwhile goes on to the order
                        // callback.
                        final Runnable payRun = new Runnable() {
                            @Override
                            public void run() {
                                // 构造PayTask对象
                                PayTask alipay = new PayTask(TalmeliaPayActivity.this);
                                // 调用支付接口，获取支付结果
                                final String result = alipay.pay(credential);
                                // notifyAliPayResult runs on this payment thread, not on the main
                                // thread.
                                notifyAliPayResult(result);
                            }
                        };

                        // The payThread field still refers to the order thread.
                        Thread alipayThread = new Thread(payRun);
                        alipayThread.start();

                        // Set after the payment thread has started, so paying may be raised while
                        // Alipay is already running.
                        paying = true;
                        orderNo = dataJson.getString("order_no");
                        callback.onOrderCreated(orderNo, dataJson.toString());

                        msg = Message.obtain();
                        msg.what = MSG_PAYING;
                        handler.sendMessage(msg);
                    } else {

                        Message msg1 = Message.obtain();
                        msg1.obj = "支付凭证数据返回错误!";
                        msg1.what = MSG_ERROR;
                        handler.sendMessageDelayed(msg1, 10);

                        Log.e("PAY_GET", "返回错误" + "支付凭证数据返回错误!");
                    }
                } else {
                    String msg = json.getString("message");
                    Log.e("PAY_GET", "返回错误" + msg);
                    Message msg1 = Message.obtain();
                    msg1.obj = msg;
                    msg1.what = MSG_ERROR;
                    handler.sendMessageDelayed(msg1, 10);
                }
            } else {
                Log.e("PAY_GET", "服务器请求错误");
                Message msg1 = Message.obtain();
                msg1.obj = "服务器请求错误";
                msg1.what = MSG_ERROR;
                handler.sendMessageDelayed(msg1, 10);
            }
        } catch (Exception e) {
            Log.e("PAY_GET", "异常：" + e.getMessage());
            Message msg1 = Message.obtain();
            msg1.obj = "异常：" + e.getMessage();
            msg1.what = MSG_ERROR;
            handler.sendMessageDelayed(msg1, 10);
        }
    }
    @Override
    protected void onDestroy() {
        // Logs at error level and calls finish() after super.onDestroy().
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        finish();
    }
}
