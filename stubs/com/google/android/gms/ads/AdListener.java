// Stand-in for the ad SDK's listener (the ad service is not part of this project).
package com.google.android.gms.ads;

import android.util.Log;

public class AdListener {
	/**
	 * Logs here; the SDK's AdListener does nothing by default.
	 */
	public void onAdLoaded() {
		Log.i("AdListener", "onAdLoaded");
	}
}
