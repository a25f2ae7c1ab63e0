// Stand-in for the Appnext ad SDK's banner listener: each event does nothing unless overridden.
package com.appnext.banners;

import com.appnext.core.AppnextError;

public class BannerListener {
    public void onAdLoaded(String bannerId) {
    }

    public void onAdClicked() {
    }

    public void onError(AppnextError appnextError) {
    }

    public void adImpression() {
    }
}
