// Stand-in for the Appnext ad SDK's interstitial. A load succeeds when a placement id was given,
// fails otherwise, and answers later on the main thread; showAd shows a plain dialog with the
// word "Ad" and a close button.
package com.appnext.ads.interstitial;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.appnext.core.callbacks.OnAdError;
import com.appnext.core.callbacks.OnAdLoaded;

public class Interstitial {
    private final Context context;
    private final String placementId;
    private OnAdLoaded onAdLoaded;
    private OnAdError onAdError;
    private boolean destroyed;

    public Interstitial(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public void setOnAdLoadedCallback(OnAdLoaded callback) {
        onAdLoaded = callback;
    }

    public void setOnAdErrorCallback(OnAdError callback) {
        onAdError = callback;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (placementId.isEmpty()) {
                if (onAdError != null) onAdError.adError("No placement id");
            } else if (onAdLoaded != null) {
                onAdLoaded.adLoaded(placementId);
            }
        });
    }

    public void showAd() {
        new AlertDialog.Builder(context).setMessage("Ad").setPositiveButton("Close", null).show();
    }

    public void destroy() {
        destroyed = true;
    }
}
