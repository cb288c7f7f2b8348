package com.talmelia.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.talmelia.MyAnimalIslandU6.R;
import com.talmelia.stubs.PayServer;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UncompletedOrderTest extends StoreTestCase {
	private String orderNo;

	/** A purchase of smile_60 whose order was placed and saved, then left unfinished. */
	@Before
	public void leaveAnUnfinishedOrder() throws Exception {
		store.startPurchase("smile_60", "");
		orderNo = saveOrder("alipay");
	}

	/** Buying again while the order is saved shows the message-6 dialog. */
	private AlertDialog buyAgain() {
		store.startPurchase("smile_300", "");
		AlertDialog dialog = dialogAfter(null);
		assertEquals(game.getString(R.string.title_confirm_exist_uncompleted_order), shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(orderNo));
		assertTrue(shadowOf(dialog).getMessage().toString().contains("60个笑脸"));
		return dialog;
	}

	@Test
	public void buyingAgainQueriesTheSavedOrderAndCompletesIt() throws Exception {
		PayServer.settle(orderNo, true, "", "");
		press(buyAgain(), DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> savedOrderId() == null);
		assertEquals(Arrays.asList("notifyPurchaseResult smile_300 false",
				"notifyPurchaseResult smile_60 true", "notifyPurchasedSku smile_60"), lastReports(3));
		assertNull(game.progressDialog);
	}

	@Test
	public void checkAtStartCompletesThePaidOrder() throws Exception {
		PayServer.settle(orderNo, true, "", "");
		launch();
		waitFor(() -> savedOrderId() == null);
		assertTrue(reports().containsAll(Arrays.asList("notifyPurchaseResult smile_60 true", "notifyPurchasedSku smile_60")));
	}

	@Test
	public void removeDropsTheSavedOrder() {
		press(buyAgain(), DialogInterface.BUTTON_POSITIVE);
		assertNull(savedOrderId());
		assertEquals(Collections.singletonList("notifyPurchaseResult smile_300 false"), lastReports(1));
	}

	@Test
	public void unpaidOrderCanBeKeptForLaterThenRemoved() {
		AlertDialog offer = buyAgain();
		press(offer, DialogInterface.BUTTON_NEGATIVE);
		AlertDialog failed = dialogAfter(offer);
		assertEquals(game.getString(R.string.title_check_uncompleted_order_failed), shadowOf(failed).getTitle().toString());
		press(failed, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(orderNo, savedOrderId());

		store.checkUncompletedOrder();
		press(dialogAfter(failed), DialogInterface.BUTTON_POSITIVE);
		assertNull(savedOrderId());
	}
}
