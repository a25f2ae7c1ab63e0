// Stand-in for the StartApp ad SDK's banner: a plain box with the word "Ad". It loads once made,
// succeeding when StartAppSDK.init was given an app id, and answers later on the main thread.
package com.startapp.android.publish.ads.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import com.startapp.android.publish.adsCommon.StartAppSDK;

public class Banner extends TextView {

    public Banner(Activity activity, BannerListener listener) {
        super(activity);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.BLACK);
        setMinHeight(120);
        setMinWidth(480);
        setVisibility(GONE);
        setOnClickListener(v -> listener.onClick(this));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (StartAppSDK.getAppId().isEmpty()) {
                listener.onFailedToReceiveAd(this);
            } else {
                setVisibility(VISIBLE);
                listener.onReceiveAd(this);
            }
        });
    }
}
