/*
 * Builds the HTML pages that carry the i-mobile ad tag, and says when those ads apply. Both public
 * script methods pass their own spot id to inlineScript. It fills that id and the publisher id
 * into a small page that first sets the tag variables and then loads the ad script, and AdWebView
 * loads that page.
 */
package com.weldalin.musicpro.android.config;

import com.weldalin.musicpro.BuildConfig;

/**
 * Settings for the i-mobile ads shown in Japan.
 */
public class IMobileConfig {
	
	private static final int IMOBILE_PUBLISHER_ID = 0;
	
	private static final int IMOBILE_RECTANGLE_SPOT_ID = 0;
	
	private static final int IMOBILE_BANNER_SPOT_ID = 0;
	
	/** True in release builds, where real ads are requested. */
	public static boolean isReleaseMode() {
		return !BuildConfig.DEBUG;
	}
	
	/** True when i-mobile ads are shown, that is for requests from Japan. */
	public static boolean isAdEnabled() {
		// Tied to AdConfig: enabled exactly when AdConfig.isWorldRequest is false.
		return !AdConfig.isWorldRequest();
	}
	
	/**
	 * HTML page with the i-mobile rectangle ad tag, to be loaded into an AdWebView.
	 */
	public static String rectangleScript() {
		return inlineScript(IMOBILE_RECTANGLE_SPOT_ID);
	}
	
	/**
	 * HTML page with the i-mobile banner ad tag, loaded by IMobileAdWebView.
	 */
	public static String bannerScript() {
		return inlineScript(IMOBILE_BANNER_SPOT_ID);
	}
	
	private static String inlineScript(int spotId) {
		// The two %d placeholders take the publisher id and then the spot id, in that order. The
		// variables are defined in the first script block, ahead of the second block, which loads
		// the ad script.
		return String.format("<html><head></head>" +
				"<body>" +
				"<script type=\"text/javascript\">" +
				"imobile_tag_ver=\"0.21\";" +
				"imobile_pid=\"%d\";" +
				"imobile_asid=\"%d\";" +
				"imobile_type=\"inline\";" +
				"imobile_style={align:\"center\"};" +
				"</script>" +
				"<script type=\"text/javascript\" src=\"http://spad.i-mobile.co.jp/script/adssp.js?20110215\"></script>" +
				"</body>" +
				"</html>", IMOBILE_PUBLISHER_ID, spotId);
	}
}
