// Plain stand-in for the InMobi ad SDK, which can't be had here.
// initialize() only remembers the app ID; no network or ad server is contacted.
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {
    private static String sAppId;

    private InMobi() {
    }

    public static void initialize(Context context, String appId) {
        sAppId = appId;
    }
}
