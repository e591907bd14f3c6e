// Stand-in for the ad SDK's AdX request (the ad service is not part of this project).
package com.google.android.gms.ads.doubleclick;

import android.util.Log;

import com.google.android.gms.ads.AdRequest;

public class PublisherAdRequest extends AdRequest {
	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			// Only logs the id; the SDK records a test device.
			Log.i("PublisherAdRequest", "addTestDevice " + deviceId);
			return this;
		}

		public PublisherAdRequest build() {
			return new PublisherAdRequest();
		}
	}
}
