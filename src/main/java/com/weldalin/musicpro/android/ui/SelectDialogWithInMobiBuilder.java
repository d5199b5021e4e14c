/*
 * Fills the base builder's ad slot with an InMobi IMBanner of the 300x250 unit, sized in dp to
 * match.
 */
package com.weldalin.musicpro.android.ui;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.inmobi.monetization.IMBanner;

/**
 * SelectDialogBuilder with an InMobi 300x250 banner above the buttons.
 */
public class SelectDialogWithInMobiBuilder extends SelectDialogBuilder {
	
	public SelectDialogWithInMobiBuilder(Context context, int icon, String title, String message) {
		super(context, icon, title, message);
	}
	
	/**
	 * Puts an InMobi rectangle banner above the buttons and starts loading it.
	 */
	public void setInMobiRectangleAd(Activity activity, String appId) {
		// The banner is built from the Activity passed in here, not from mContext.
		IMBanner banner = new IMBanner(activity, appId, IMBanner.INMOBI_AD_UNIT_300X250);
		// The banner is placed in the layout before loadBanner() is called.
		mAdLayout.addView(banner, new LinearLayout.LayoutParams(dpToPx(300), dpToPx(250)));
		banner.loadBanner();
	}
}
