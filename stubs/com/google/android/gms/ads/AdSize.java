// Stand-in for the ad SDK's ad sizes (the ad service is not part of this project).
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * Carries no size, unlike the SDK's BANNER, which is 320x50.
	 */
	public static final AdSize BANNER = new AdSize();
}
