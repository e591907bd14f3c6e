// Stand-in for the billing client's purchase: the store's JSON for it and its signature.
package com.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String originalJson;
	private final String signature;
	private final String sku;
	private final String orderId;
	private final String developerPayload;

	/**
	 * Only productId, orderId and developerPayload are read; the library's Purchase also reads
	 * token, time and state.
	 */
	public Purchase(String itemType, String json, String signature) throws JSONException {
		this.originalJson = json;
		this.signature = signature;
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		orderId = o.optString("orderId");
		developerPayload = o.optString("developerPayload");
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	public String getOriginalJson() {
		return originalJson;
	}

	public String getSignature() {
		return signature;
	}
}
