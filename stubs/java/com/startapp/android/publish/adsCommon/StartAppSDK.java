// Stand-in for the StartApp ad SDK, which no registry serves: it keeps the app id it is given;
// its ads load only with a non-empty app id. Consent does not change how they load.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public final class StartAppSDK {
    private static String appId = "";

    public static void init(Context context, String appId, boolean returnAds) {
        StartAppSDK.appId = appId == null ? "" : appId;
    }

    public static void setUserConsent(Context context, String type, long timestamp, boolean enabled) {
    }

    /** The stand-in's own: the app id its ads load with. */
    public static String getAppId() {
        return appId;
    }
}
