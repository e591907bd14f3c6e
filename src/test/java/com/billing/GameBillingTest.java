/*
 * Drives the billing bridge through GBAConnect's static calls and checks what reaches the scripts,
 * with the activity already set up by AppTest. IabHelper posts its setup, queries and consumes to
 * the main Looper, so each test idles that Looper where a callback must run. A purchase screen is
 * answered by handing a result back to the activity. initProducts has to run before a buy can
 * start a purchase screen.
 */
package com.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import gba.game.AppTest;
import gba.game.GBAConnect;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class GameBillingTest extends AppTest {

	/**
	 * Idling runs the helper's posted setup and query callbacks, so the product details have
	 * reached the scripts by the time this returns.
	 */
	private void initProducts(String ids) {
		GBAConnect.initIAP(ids);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Builds the intent the purchase screen would return, e.g. sku "coins" gives productId "coins"
	 * and orderId "order-coins" with the signature "sig"; IabHelper reads both extras back into a
	 * Purchase.
	 */
	private static Intent paid(String sku) throws Exception {
		return new Intent().putExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA, new JSONObject().put("productId", sku).put("orderId", "order-" + sku).toString())
				.putExtra(IabHelper.RESPONSE_INAPP_SIGNATURE, "sig");
	}

	@Test
	public void productDetailsReachTheScripts() throws Exception {
		// The empty ids between and after the commas are dropped, so "coins,,gems," yields exactly
		// two products.
		initProducts("coins,,gems,");
		String scripts = scripts();
		// 33 is the length of the prefix Bridge.onResponseProductDetails(" so the substring is the
		// JSON argument up to the last closing quote; each value in it is itself a JSON string.
		String details = scripts.substring(scripts.indexOf("Bridge.onResponseProductDetails(\"") + 33, scripts.lastIndexOf("\");"));
		JSONObject products = new JSONObject(details);
		assertEquals(2, products.length());
		assertEquals("coins", new JSONObject(products.getString("coins")).getString("productId"));
		assertEquals("gems", new JSONObject(products.getString("gems")).getString("productId"));
	}

	@Test
	public void buyAnswersCancelledThenPaidAndStaysOwned() throws Exception {
		// Before initIAP has run, a buy starts no purchase screen.
		GBAConnect.buyItem("coins");
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		initProducts("coins");
		GBAConnect.buyItem("coins");
		Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A cancelled screen becomes IABHELPER_USER_CANCELLED in the helper and reaches the
		// scripts as result 4.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
		assertTrue(scripts().contains("Bridge.onPurchaseSuccess(\"{\"result\":4}\");"));

		GBAConnect.buyItem("coins");
		screen = shadowOf(activity).getNextStartedActivityForResult().intent;
		// A paid result is reported as result 1, with a count and indexed ids, productId0 being
		// the first.
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, paid("coins"));
		assertTrue(scripts().contains("\"result\":1,\"num\":1,\"productId0\":\"coins\""));

		// Reopening billing queries the inventory again, and the unconsumed coins purchase is
		// still owned, so a second productId0 entry appears after the first.
		GameBilling.instance().onOpenBilling();
		shadowOf(Looper.getMainLooper()).idle();
		String scripts = scripts();
		assertTrue(scripts.indexOf("\"productId0\":\"coins\"") < scripts.lastIndexOf("\"productId0\":\"coins\""));
	}

	@Test
	public void consumesRunOneAtATimeAndBuyingWaits() throws Exception {
		initProducts("coins,gems");
		// Both consumes are queued, but only coins is handed to consumeAsync, and its finish is
		// posted, so nothing completes before the Looper runs.
		GameBilling.instance().onConsumeItem(new Purchase("inapp", paid("coins").getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA), "sig"));
		GameBilling.instance().onConsumeItem(new Purchase("inapp", paid("gems").getStringExtra(IabHelper.RESPONSE_INAPP_PURCHASE_DATA), "sig"));
		// While a consume is pending, a buy is refused with result 2 and no purchase screen
		// starts.
		GBAConnect.buyItem("coins");
		assertTrue(scripts().contains("Bridge.onPurchaseSuccess(\"{\"result\":2}\");"));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		assertEquals("consumeAsync coins", lastHelperLog());

		// One idle runs the coins consume, whose finish starts the gems consume, and that runs in
		// the same idle, leaving the queue empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("consumed gems", lastHelperLog());
		assertTrue(GameBilling.instance().queueConsume.isEmpty());
	}

	/**
	 * Throws if nothing was logged under the helper's tag, since the index would be -1.
	 */
	private static String lastHelperLog() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(IabHelper.TAG);
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void afterDestroyNoResultReachesBilling() throws Exception {
		initProducts("coins");
		GBAConnect.buyItem("coins");
		// The activity is gone before the result arrives, so the cancelled result delivered to
		// onActivityResult produces no onPurchaseSuccess script.
		controller.pause().stop().destroy();
		activity.onActivityResult(GameBilling.IAP_REQUEST_CODE, Activity.RESULT_CANCELED, null);
		assertFalse(scripts().contains("onPurchaseSuccess"));
	}
}
