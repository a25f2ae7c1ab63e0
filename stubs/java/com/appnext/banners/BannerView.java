// Stand-in for the Appnext ad SDK's banner: a plain box with the word "Ad". A load succeeds when
// a placement id was given, fails otherwise, and answers later on the main thread.
package com.appnext.banners;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import com.appnext.core.AppnextError;

public class BannerView extends TextView {
    private String placementId = "";
    private BannerListener listener = new BannerListener();
    private boolean destroyed;

    public BannerView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight(120);
        setVisibility(GONE);
        setOnClickListener(v -> listener.onAdClicked());
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    public void setBannerSize(BannerSize size) {
    }

    public void setBannerListener(BannerListener listener) {
        this.listener = listener;
    }

    public void loadAd(BannerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed) return;
            if (placementId.isEmpty()) {
                listener.onError(new AppnextError("No placement id"));
            } else {
                setVisibility(VISIBLE);
                listener.onAdLoaded(placementId);
                listener.adImpression();
            }
        });
    }

    public void destroy() {
        destroyed = true;
        setVisibility(GONE);
    }
}
