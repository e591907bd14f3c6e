// Stand-in for the ad SDK's banner view: there is no ad network here, so loadAd loads a blank ad
// at once and tells the listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
	private final String tag = getClass().getSimpleName();
	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
		Log.i(tag, "setAdSize");
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(tag, "setAdUnitId " + adUnitId);
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	/**
	 * The SDK calls onAdLoaded later, after a network load.
	 */
	public void loadAd(AdRequest request) {
		Log.i(tag, "loadAd " + adUnitId);
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}
}
