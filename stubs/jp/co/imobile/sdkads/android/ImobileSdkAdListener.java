// Plain stand-in for the i-mobile ad SDK, which can't be had here.
// Callbacks for ImobileSdkAd.showAdForce; the stand-in only ever calls onFailed.
package jp.co.imobile.sdkads.android;

public interface ImobileSdkAdListener {
    void onAdReadyCompleted();

    void onAdShowCompleted();

    void onAdCliclkCompleted();

    void onAdCloseCompleted();

    void onFailed(FailNotificationReason reason);
}
