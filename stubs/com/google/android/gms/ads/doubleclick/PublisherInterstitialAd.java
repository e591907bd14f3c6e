// Stand-in for the ad SDK's AdX interstitial: loads a blank ad at once, as InterstitialAd here does.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.InterstitialAd;

public class PublisherInterstitialAd extends InterstitialAd {
	public PublisherInterstitialAd(Context context) {
		super(context);
	}
}
