// Plain stand-in for the InMobi ad SDK's full-screen ad, which can't be had here.
// loadInterstitial() never fetches an ad: it answers "no ad" by posting
// onInterstitialFailed(this, NO_FILL) to the main thread. show() does nothing.
package com.inmobi.monetization;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class IMInterstitial {
    private final String mAppId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private IMInterstitialListener mListener;

    public IMInterstitial(Activity activity, String appId) {
        mAppId = appId;
    }

    public void setIMInterstitialListener(IMInterstitialListener listener) {
        mListener = listener;
    }

    public void loadInterstitial() {
        mHandler.post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onInterstitialFailed(IMInterstitial.this, IMErrorCode.NO_FILL);
                }
            }
        });
    }

    public void show() {
        // No ad is ever loaded, so there is nothing to show.
    }
}
