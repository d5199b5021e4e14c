// Plain stand-in for the i-mobile ad SDK, which can't be had here.
// Nothing is registered or fetched. showAdForce() answers "no ad" by posting
// listener.onFailed(AD_NOT_READY) to the main thread.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class ImobileSdkAd {
    private ImobileSdkAd() {
    }

    public static void registerSpot(Context context, String publisherId, String mediaId, String spotId) {
        // No ad server to register with.
    }

    public static void start(String spotId) {
        // Nothing to download.
    }

    public static void showAdForce(Activity activity, String spotId, final ImobileSdkAdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onFailed(FailNotificationReason.AD_NOT_READY);
            }
        });
    }

    /** Releases the SDK's resources; spelled as the app calls it. Nothing to release here. */
    public static void activityDestory() {
    }
}
