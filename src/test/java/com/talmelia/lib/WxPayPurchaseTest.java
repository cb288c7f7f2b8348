package com.talmelia.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.MyAnimalIslandU6.wxapi.WXPayEntryActivity;
import com.talmelia.lib.yousgamepay.TalmeliaPayActivity;
import com.talmelia.stubs.PayServer;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** There is no WeChat app here: the SDK says so, and WeChat's answers are delivered as WeChat delivers them. */
public class WxPayPurchaseTest extends StoreTestCase {
	private ActivityController<TalmeliaPayActivity> payScreen;
	private AlertDialog noWeChatDialog;

	@Before
	public void chooseWeChatPay() {
		payScreen = buy("smile_300", R.id.wxpay);
		noWeChatDialog = dialogAfter(null);
	}

	/** WeChat opens WXPayEntryActivity with its PayResp, which hands the answer on to the pay screen. */
	private void weChatAnswers(int errCode) {
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
		PayResp resp = new PayResp();
		resp.errCode = errCode;
		entry.onResp(resp);
		assertTrue(entry.isFinishing());
		payScreen.newIntent(shadowOf(entry).getNextStartedActivity());
	}

	@Test
	public void paidWeChatPurchaseCompletes() throws Exception {
		String orderNo = saveOrder("wxpay");
		PayServer.settle(orderNo, true, "", "");
		weChatAnswers(0);
		waitFor(payScreen.get()::isFinishing);
		assertEquals(Arrays.asList("notifyPurchaseResult smile_300 true", "notifyPurchasedSku smile_300"), lastReports(2));
		assertNull(savedOrderId());
	}

	@Test
	public void noWeChatDialogAbortsAndFailedOrCancelledAnswersShowTheirStatus() {
		TalmeliaPayActivity pay = payScreen.get();
		assertEquals(pay.getString(R.string.channel_wxpay), text(pay, R.id.payChannel));
		assertEquals("请安装最新版本微信客户端", shadowOf(noWeChatDialog).getMessage().toString());
		press(noWeChatDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList("notifyPurchaseResult smile_300 false"), lastReports(1));

		weChatAnswers(-1);
		waitFor(() -> text(pay, R.id.orderStatus).equals(pay.getString(R.string.order_status_pay_error)));
		assertTrue(text(pay, R.id.statusMsg).endsWith("支付发生了错误。"));

		weChatAnswers(-2);
		waitFor(() -> text(pay, R.id.orderStatus).equals(pay.getString(R.string.order_status_pay_canceled)));
	}
}
