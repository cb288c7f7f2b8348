package com.talmelia.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.alipay.sdk.app.PayTask;
import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.lib.yousgamepay.TalmeliaPayActivity;
import com.talmelia.stubs.PayServer;
import com.talmelia.util.SkuDetails;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlipayPurchaseTest extends StoreTestCase {
	private TalmeliaPayActivity payWithAlipay() {
		TalmeliaPayActivity pay = buy("smile_60", R.id.alipay).get();
		waitForPaying(pay);
		return pay;
	}

	/** Answers the pending PayTask.pay and waits for the pay screen to enable its buttons again. */
	private void alipayAnswers(TalmeliaPayActivity pay, String resultStatus) {
		PayTask.answer(resultStatus);
		waitFor(() -> pay.findViewById(R.id.payAgain).isEnabled());
	}

	private void assertAborted(TalmeliaPayActivity pay) {
		assertTrue(pay.isFinishing());
		assertEquals(Collections.singletonList("notifyPurchaseResult smile_60 false"), lastReports(1));
		assertNull(savedOrderId());
	}

	@Test
	public void paidPurchaseCompletes() throws Exception {
		TalmeliaPayActivity pay = payWithAlipay();
		assertEquals("60个笑脸", text(pay, R.id.productTitle));
		assertEquals("¥6.00", text(pay, R.id.productPrice));
		assertEquals(pay.getString(R.string.channel_alipay), text(pay, R.id.payChannel));
		assertEquals(savedOrderId(), text(pay, R.id.orderID));
		assertFalse(text(pay, R.id.orderTime).isEmpty());

		PayServer.settle(savedOrderId(), true, "", "");
		PayTask.answer("9000");
		waitFor(pay::isFinishing);

		assertEquals(pay.getString(R.string.order_status_payed), text(pay, R.id.orderStatus));
		assertFalse(text(pay, R.id.payTime).isEmpty());
		assertEquals(Arrays.asList("notifyPurchaseResult smile_60 true", "notifyPurchasedSku smile_60"), lastReports(2));
		assertNull(savedOrderId());
		assertEquals(MyShareActivity.class.getName(), shadowOf(pay).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelAndFailuresShowTheirStatusAndPayAgainPlacesANewOrder() {
		TalmeliaPayActivity pay = payWithAlipay();
		alipayAnswers(pay, "6001");
		assertEquals(pay.getString(R.string.order_status_pay_canceled), text(pay, R.id.orderStatus));
		assertEquals(pay.getString(R.string.msg_confirm_user_cancel), text(pay, R.id.statusMsg));

		String firstOrder = savedOrderId();
		pay.findViewById(R.id.payAgain).performClick();
		waitForPaying(pay);
		assertNotEquals(firstOrder, savedOrderId());
		alipayAnswers(pay, "6002");
		assertEquals(pay.getString(R.string.order_status_pay_error), text(pay, R.id.orderStatus));
		assertTrue(text(pay, R.id.statusMsg).endsWith("网络连接出错"));

		pay.findViewById(R.id.payAgain).performClick();
		waitForPaying(pay);
		alipayAnswers(pay, "4000");
		assertTrue(text(pay, R.id.statusMsg).endsWith("订单支付失败"));
	}

	@Test
	public void processingAnswerAsksTheServer() {
		TalmeliaPayActivity pay = payWithAlipay();
		alipayAnswers(pay, "8000");
		assertEquals("查询支付状态失败，原因：请稍候再查询!", text(pay, R.id.statusMsg));
	}

	@Test
	public void serverRefusalShowsTheFailureDialogWhichAbortsThePurchase() throws Exception {
		// a product that the server withdrew after the store loaded its list
		store.productsBySku.put("gone", new SkuDetails("{\"sku\":\"gone\",\"title\":\"下架\",\"price\":\"¥1.00\"}"));
		buy("gone", R.id.alipay);
		AlertDialog dialog = dialogAfter(null);
		assertEquals("商品不存在：gone", shadowOf(dialog).getMessage().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("notifyPurchaseResult gone false"), lastReports(1));
		assertNull(savedOrderId());
	}

	@Test
	public void backWhileTheOrderIsRequestedClosesWithoutTheFailureDialog() throws Exception {
		PayServer.stop();
		// takes the server's connections and never answers, until it closes and they fail
		try (ServerSocket silentServer = new ServerSocket(443, 50, InetAddress.getByName("127.0.0.1"))) {
			TalmeliaPayActivity pay = buy("smile_60", R.id.alipay).get();
			pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertAborted(pay);
		}
		waitFor(() -> ShadowLog.getLogsForTag("PAY_GET").stream().anyMatch(log -> log.msg.equals("服务器请求错误")));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void failedCheckKeepsTheOrderAndPayCompletedAsksAgain() throws Exception {
		TalmeliaPayActivity pay = payWithAlipay();
		PayServer.settle(savedOrderId(), false, "TRADE_CLOSED", "交易关闭");
		alipayAnswers(pay, "9000");
		assertEquals(pay.getString(R.string.order_status_payed_check_not_succeed), text(pay, R.id.orderStatus));

		PayServer.settle(savedOrderId(), true, "", "");
		pay.findViewById(R.id.payCompleted).performClick();
		waitFor(pay::isFinishing);
		assertEquals(Arrays.asList("notifyPurchaseResult smile_60 true", "notifyPurchasedSku smile_60"), lastReports(2));
	}

	@Test
	public void needSupportOpensTheSupportPage() {
		TalmeliaPayActivity pay = payWithAlipay();
		alipayAnswers(pay, "6001");
		pay.findViewById(R.id.needSupport).performClick();
		Intent page = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(pay.getString(R.string.support_url), page.getDataString());
		assertFalse(pay.findViewById(R.id.payCompleted).isEnabled());
	}

	@Test
	public void payCompletedBackAndUpCloseAsFailed() {
		TalmeliaPayActivity pay = payWithAlipay();
		alipayAnswers(pay, "6001");
		pay.findViewById(R.id.payCompleted).performClick();
		assertAborted(pay);

		pay = payWithAlipay();
		alipayAnswers(pay, "6001");
		pay.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertAborted(pay);

		pay = payWithAlipay();
		alipayAnswers(pay, "6001");
		shadowOf(pay).clickMenuItem(android.R.id.home);
		assertAborted(pay);
	}
}
