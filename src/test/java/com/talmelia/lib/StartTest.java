package com.talmelia.lib;

import com.talmelia.stubs.PayServer;
import com.talmelia.util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends StoreTestCase {
	@Test
	public void storeLoadsTheServersProducts() {
		List<SkuDetails> products = store.getProducts();
		assertEquals(3, products.size());
		assertEquals("smile_60", products.get(0).getSku());
		assertEquals("60个笑脸", products.get(0).getTitle());
		assertEquals("¥6.00", products.get(0).getPrice());
		assertEquals(Arrays.asList("notifyPullProudctsCompleted true"), reports());
	}

	@Test
	public void noServerReportsFailure() {
		PayServer.stop();
		launch();
		assertTrue(store.getProducts().isEmpty());
		assertEquals(Arrays.asList("notifyPullProudctsCompleted false"), lastReports(1));
	}
}
