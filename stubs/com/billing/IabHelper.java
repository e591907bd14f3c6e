// Stand-in for the client of the store's billing service, which is not here: it answers unpaid.
// Setup, queries and consumes answer later on the main Looper, as the store does; nothing answers
// the purchase screen but a result that is handed back to the activity.
package com.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class IabHelper {
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	static final String TAG = "IabHelper";
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	// Purchases that the store holds as owned and not consumed.
	private final List<Purchase> owned = new ArrayList<Purchase>();
	private int purchaseRequestCode;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is ignored here; the billing library's IabHelper keeps it to verify each purchase's
	 * signature, which never happens in this class.
	 */
	public IabHelper(Context context, String base64PublicKey) {
		Log.i(TAG, "IabHelper " + context.getPackageName());
	}

	public void enableDebugLogging(boolean enable) {
		Log.i(TAG, "enableDebugLogging " + enable);
	}

	public void dispose() {
		Log.i(TAG, "dispose");
		purchaseListener = null;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Inventory inv = new Inventory();
				for (Purchase p : owned) {
					inv.purchases.put(p.getSku(), p);
				}
				listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
			}
		});
	}

	/**
	 * Builds details holding only productId and type without querying any store, unlike the
	 * library, which asks the billing service.
	 */
	public int querySkuDetails(String itemType, Inventory inv, List<String> skus) throws RemoteException, JSONException {
		for (String sku : skus) {
			JSONObject json = new JSONObject();
			json.put("productId", sku);
			json.put("type", itemType);
			inv.skuDetails.put(sku, new SkuDetails(json.toString()));
		}
		return 0;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {
		Log.i(TAG, "launchPurchaseFlow " + sku);
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		act.startActivityForResult(new Intent("com.billing.PURCHASE").putExtra("productId", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode || purchaseListener == null) {
			return false;
		}
		IabResult result = new IabResult(resultCode == Activity.RESULT_CANCELED ? IABHELPER_USER_CANCELLED : IABHELPER_BAD_RESPONSE, "Purchase not made.");
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK) {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA), data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
				owned.add(purchase);
				result = new IabResult(0, "Success");
			} catch (Exception e) {
				Log.e(TAG, "bad purchase data " + e);
			}
		}
		Log.i(TAG, "handleActivityResult " + result);
		purchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	/**
	 * The library's helper throws if an async operation starts while another is running; this one
	 * accepts any number at once.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		Log.i(TAG, "consumeAsync " + purchase.getSku());
		handler.post(new Runnable() {
			@Override
			public void run() {
				owned.remove(purchase);
				Log.i(TAG, "consumed " + purchase.getSku());
				listener.onConsumeFinished(purchase, new IabResult(0, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}
}
