// Stand-in for the billing client's product details: the store's JSON for one product.
package com.billing;

public class SkuDetails {
	String mJson;

	public SkuDetails(String json) {
		mJson = json;
	}
}
