// Stand-in for the ad SDK's AdX banner view: loads a blank ad at once, as AdView here does.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class PublisherAdView extends AdView {
	public PublisherAdView(Context context) {
		super(context);
	}

	public void setAdSizes(AdSize... adSizes) {
		// Sizes are only logged, never applied to the view.
		Log.i("PublisherAdView", "setAdSizes " + adSizes.length);
	}
}
