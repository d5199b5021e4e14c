// Plain stand-in for the i-mobile ad SDK, which can't be had here.
// Reasons an ad could not be shown; the stand-in always answers AD_NOT_READY.
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
    AD_NOT_READY,
    NETWORK_NOT_READY,
    NETWORK_ERROR,
    PARAM,
    AUTHORITY,
    RESPONSE,
    UNKNOWN
}
