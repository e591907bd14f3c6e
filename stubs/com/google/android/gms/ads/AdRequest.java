// Stand-in for the ad SDK's request (the ad service is not part of this project).
package com.google.android.gms.ads;

import android.util.Log;

public class AdRequest {
	public static class Builder {
		/**
		 * Only logs the id; the SDK's builder keeps it for the request.
		 */
		public Builder addTestDevice(String deviceId) {
			Log.i("AdRequest", "addTestDevice " + deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
