// Stand-in for the ad SDK's interstitial: there is no ad network here, so loadAd loads a blank ad
// at once, and it stays loaded until show() logs that it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private final String tag = getClass().getSimpleName();
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		Log.i(tag, "setAdUnitId " + adUnitId);
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(AdRequest request) {
		Log.i(tag, "loadAd " + adUnitId);
		loaded = true;
		if (adListener != null) {
			adListener.onAdLoaded();
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * The SDK opens a full-screen ad here; this only logs.
	 */
	public void show() {
		Log.i(tag, "show " + adUnitId);
		loaded = false;
	}
}
