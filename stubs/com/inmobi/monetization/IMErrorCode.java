// Plain stand-in for the InMobi ad SDK, which can't be had here.
// Reasons an ad request can fail; the stand-in always answers NO_FILL.
package com.inmobi.monetization;

public enum IMErrorCode {
    INVALID_REQUEST,
    INTERNAL_ERROR,
    NO_FILL,
    NETWORK_ERROR
}
