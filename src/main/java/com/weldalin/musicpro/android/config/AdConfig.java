/*
 * Reads the device locale to choose the ad network, and holds the interstitial switch; both
 * methods are static and take fresh values on each call.
 */
package com.weldalin.musicpro.android.config;

import java.util.Locale;

/**
 * Decides which ad network the screens use: InMobi outside Japan, i-mobile in Japan.
 */
public class AdConfig {
	
	/** Whether the screens show interstitial ads. When false they ask for a review instead. */
	private static final boolean INTERSTITIAL_ENABLED = false;
	
	/**
	 * True outside Japan (InMobi ads), false when the device country is "JP" (i-mobile ads).
	 */
	public static boolean isWorldRequest() {
		// Only the country code is compared, so any locale whose country is "JP" counts, whatever
		// its language.
		return !"JP".equals(Locale.getDefault().getCountry());
	}
	
	public static boolean isInterstitialEnabled() {
		return INTERSTITIAL_ENABLED;
	}
}
