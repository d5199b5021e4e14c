// Plain stand-in for the InMobi ad SDK's banner view, which can't be had here.
// The view draws nothing and measures 0x0. loadBanner() never fetches an ad: it answers
// "no ad" by posting onBannerRequestFailed(this, NO_FILL) to the main thread.
package com.inmobi.monetization;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class IMBanner extends View {
    public static final int INMOBI_AD_UNIT_300X250 = 10;
    public static final int INMOBI_AD_UNIT_320X50 = 15;

    private final String mAppId;
    private final int mAdSize;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IMBannerListener mListener;
    private int mRefreshInterval;
    private boolean mDestroyed;

    public IMBanner(Context context, String appId, int adSize) {
        super(context);
        mAppId = appId;
        mAdSize = adSize;
    }

    public void setIMBannerListener(IMBannerListener listener) {
        mListener = listener;
    }

    /**
     * Only stored here: no banner is ever loaded or reloaded, whereas the InMobi banner fetches a
     * new ad every this many seconds.
     */
    public void setRefreshInterval(int seconds) {
        mRefreshInterval = seconds;
    }

    public void loadBanner() {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDestroyed && mListener != null) {
                    mListener.onBannerRequestFailed(IMBanner.this, IMErrorCode.NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}
