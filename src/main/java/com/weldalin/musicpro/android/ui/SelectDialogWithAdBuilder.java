/*
 * Fills the base builder's ad slot with an AdWebView of 300x250 dp. The size is converted to
 * pixels for the screen density.
 */
package com.weldalin.musicpro.android.ui;

import android.content.Context;
import android.widget.LinearLayout;

import com.weldalin.musicpro.android.libs.ads.web.AdWebView;

/**
 * SelectDialogBuilder with a 300x250 HTML ad (e.g. the i-mobile rectangle) above the buttons.
 */
public class SelectDialogWithAdBuilder extends SelectDialogBuilder {
	
	public SelectDialogWithAdBuilder(Context context, int icon, String title, String message) {
		super(context, icon, title, message);
	}
	
	/**
	 * Shows the given HTML ad tag in an AdWebView above the buttons.
	 */
	public void setRectangleAd(String script, AdWebView.AdWebViewListener listener) {
		AdWebView adWebView = new AdWebView(mContext);
		adWebView.setOnAdWebViewListener(listener);
		adWebView.setAdTag(script);
		// The size is in dp, so at density 2 the view is 600x500 pixels.
		mAdLayout.addView(adWebView, new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
		adWebView.start();
	}
}
