/*
 * An AdWebView preloaded with the i-mobile banner tag, so callers only set a listener and call
 * start().
 */
package com.weldalin.musicpro.android.libs.ads.web;

import android.content.Context;

import com.weldalin.musicpro.android.config.IMobileConfig;

/**
 * AdWebView that shows the i-mobile banner: start() loads the banner tag, stop() stops it.
 */
public class IMobileAdWebView extends AdWebView {
	
	public IMobileAdWebView(Context context) {
		super(context);
		
		setAdTag(IMobileConfig.bannerScript());
	}
}
