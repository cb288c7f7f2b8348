package com.talmelia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.talmelia.lib.yousgamepay.TalmeliaPayActivity;
import com.talmelia.lib.yousgamepay.TalmeliaPaymentChooseActivity;
import com.talmelia.stubs.PayServer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the game against the stand-in pay server, as the launcher does, for every test. */
@RunWith(RobolectricTestRunner.class)
public abstract class StoreTestCase {
	protected MyShareActivity game;
	protected ServerPurchaseStore store;

	@Before
	public void launchGame() throws Exception {
		PayServer.start();
		launch();
	}

	/** Starts MyShareActivity and waits for its store's report on the products. */
	protected void launch() {
		int before = productReports();
		game = Robolectric.buildActivity(MyShareActivity.class).setup().get();
		store = (ServerPurchaseStore) MyStoreHelper.mStore;
		waitFor(() -> productReports() > before);
	}

	private static int productReports() {
		int count = 0;
		for (String report : reports()) {
			count += report.startsWith("notifyPullProudctsCompleted") ? 1 : 0;
		}
		return count;
	}

	/** What MyStoreHelper has been told, oldest first. */
	protected static List<String> reports() {
		List<String> reports = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MyStoreHelper.TAG)) {
			reports.add(item.msg);
		}
		return reports;
	}

	protected static List<String> lastReports(int count) {
		List<String> reports = reports();
		return reports.subList(Math.max(0, reports.size() - count), reports.size());
	}

	/** Runs the main looper, with its clock, until condition holds; fails after ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits for an alert dialog (not a progress dialog) other than previous. */
	protected static AlertDialog dialogAfter(Dialog previous) {
		waitFor(() -> {
			Dialog latest = ShadowAlertDialog.getLatestAlertDialog();
			return latest != null && latest != previous && !(latest instanceof ProgressDialog);
		});
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses one of the dialog's buttons; the dialog hands the click on through the main looper. */
	protected static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts a purchase and chooses the channel's button on the chooser, which opens the pay screen. */
	protected ActivityController<TalmeliaPayActivity> buy(String sku, int channelButton) {
		store.startPurchase(sku, "");
		Intent choose = shadowOf(game).getNextStartedActivity();
		TalmeliaPaymentChooseActivity chooser =
				Robolectric.buildActivity(TalmeliaPaymentChooseActivity.class, choose).setup().get();
		chooser.findViewById(channelButton).performClick();
		return Robolectric.buildActivity(TalmeliaPayActivity.class, shadowOf(chooser).getNextStartedActivity()).setup();
	}

	/** Waits until the pay screen shows its order being paid. */
	protected void waitForPaying(TalmeliaPayActivity pay) {
		String paying = game.getString(com.talmelia.MyAnimalIslandU6.R.string.order_status_paying);
		waitFor(() -> text(pay, com.talmelia.MyAnimalIslandU6.R.id.orderStatus).equals(paying));
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Places an order for the pending SKU with the pay server and hands it to the store's orderCallback. */
	protected String saveOrder(String channel) throws Exception {
		byte[] answer = HttpURLConnectionWrapper.httpGet("https://shop.example/paysystem/getOrder.php?channel="
				+ channel + "&aid=" + Helper.getPackageName() + "&pid=" + store.getPendingSku().getSku());
		JSONObject data = new JSONObject(new String(answer, StandardCharsets.UTF_8)).getJSONObject("data");
		store.orderCallback.onOrderCreated(data.getString("order_no"), data.toString());
		return data.getString("order_no");
	}

	protected static String savedOrderId() {
		return Helper.getStringForKey(ServerPurchaseStore.KEY_FAILED_ORDER_ID, null);
	}
}
