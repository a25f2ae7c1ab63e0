/*
 * Shows interstitial and banner ads by walking ordered lists of ad network codes, stored as JSON
 * arrays in the default shared preferences, and moving on to the next code when a network fails.
 * loadInterstitial and loadBanner read the code at the current index and dispatch it. Each
 * network's callbacks then either reset the index to 0 on success or call the matching advance
 * method, which dispatches the next code. After the last code fails, the chain stops with the
 * index back at 0. Banners are placed in the supplied FrameLayout, replacing its earlier children,
 * and destroy() releases the last Appnext banner and interstitial that were created.
 */
package mp.ott.main

import android.app.Activity
import android.os.Build
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.appnext.ads.interstitial.Interstitial
import com.appnext.banners.BannerAdRequest
import com.appnext.banners.BannerListener
import com.appnext.banners.BannerSize
import com.appnext.banners.BannerView
import com.appnext.core.AppnextError
import com.startapp.android.publish.ads.banner.Banner
import com.startapp.android.publish.adsCommon.Ad
import com.startapp.android.publish.adsCommon.StartAppAd
import com.startapp.android.publish.adsCommon.adListeners.AdEventListener
import org.json.JSONArray
import org.json.JSONException

class AdManager(private val activity: Activity, private val box: FrameLayout) {
    /**
     * Holds the last Appnext banner created so that destroy() can release it; StartApp banners are
     * not kept.
     */
    private var bannerView: BannerView? = null
    /**
     * Holds the last Appnext interstitial created, for showing it once loaded and for destroy().
     */
    private var interstitial: Interstitial? = null
    /**
     * Network codes parsed from the "interstitial_ad" preference; this stays null when the stored
     * text does not parse as a JSON array.
     */
    private var interstitialOrder: JSONArray? = null
    private var bannerOrder: JSONArray? = null
    /**
     * Position in interstitialOrder of the network now being tried.
     */
    private var interstitialIndex = 0
    private var bannerIndex = 0

    /**
     * Parse failures are swallowed, leaving that order null. For example, a stored ["s","a"] tries
     * StartApp first and tries Appnext only after StartApp fails.
     */
    init {
        try {
            interstitialOrder = JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("interstitial_ad", ""))
        } catch (ignored: Exception) {
        }
        try {
            bannerOrder = JSONArray(PreferenceManager.getDefaultSharedPreferences(activity).getString("banner_ad", ""))
        } catch (ignored: Exception) {
        }

    }

    fun loadInterstitial() {
        try {
            // Starts at the current index, which is 0 unless an earlier attempt left it advanced.
            // An index past the end throws JSONException, which is only logged. A null order loads
            // nothing.
            val type = interstitialOrder?.getString(interstitialIndex) ?: return
            dispatchInterstitial(type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Works like loadInterstitial over bannerOrder and bannerIndex; a null order returns at once
     * and an index past the end is only logged.
     */
    fun loadBanner() {
        try {
            val type = bannerOrder?.getString(bannerIndex) ?: return
            dispatchBanner(type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    // "a" selects Appnext, "s" selects StartApp
    private fun dispatchInterstitial(type: String) {
        // A code matching no branch loads nothing and does not advance, so the chain stops there.
        when (type) {
            "a" -> loadAppnextInterstitial()
            "s" -> loadStartAppInterstitial()
        }
    }

    private fun dispatchBanner(type: String) {
        // Clears the container before any network is tried, so a failed network's view is gone
        // even when the next code loads nothing.
        box.removeAllViews()
        when (type) {
            "a" -> loadAppnextBanner()
            "s" -> loadStartAppBanner()
        }
    }

    private fun loadAppnextBanner() {
        // On API 15 and below the Appnext banner is skipped by advancing, as if it had failed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            advanceBanner()
            return
        }
        val bannerView = BannerView(activity)
        this.bannerView = bannerView
        val bannerIdentifier =
                PreferenceManager.getDefaultSharedPreferences(activity).getString("appnext_banner_identifier", "")
        bannerView.setPlacementId(bannerIdentifier!!)
        bannerView.setBannerSize(BannerSize.BANNER)
        bannerView.setBannerListener(object : BannerListener() {
            override fun onAdLoaded(bannerId: String?) {
                super.onAdLoaded(bannerId)
                // Success resets the index so the next loadBanner starts again with the first
                // network.
                resetBannerCounter()
            }

            override fun onAdClicked() {
                super.onAdClicked()
            }

            override fun onError(appnextError: AppnextError?) {
                super.onError(appnextError)
                // A failed load moves on to the next configured banner network.
                advanceBanner()
            }

            override fun adImpression() {
                super.adImpression()
            }
        })
        box.removeAllViews()
        box.addView(bannerView)
        bannerView.loadAd(BannerAdRequest())
    }

    private fun loadStartAppBanner() {
        // StartApp results go to the same reset and advance steps as Appnext.
        val startAppBanner = Banner(activity, object : com.startapp.android.publish.ads.banner.BannerListener {
            override fun onReceiveAd(view: View) {
                resetBannerCounter()
            }

            override fun onFailedToReceiveAd(view: View) {
                advanceBanner()
            }

            override fun onClick(view: View) {

            }
        })
        val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        // Wraps its content and is centred horizontally in the container.
        params.gravity = Gravity.CENTER_HORIZONTAL
        startAppBanner.layoutParams = params
        box.removeAllViews()
        box.addView(startAppBanner)
    }

    private fun loadStartAppInterstitial() {
        val startAppAd = StartAppAd(activity)
        startAppAd.loadAd(object : AdEventListener {
            override fun onReceiveAd(ad: Ad) {
                // The interstitial is shown as soon as it arrives, not kept for later.
                startAppAd.showAd()
                resetInterstitialCounter()
            }

            override fun onFailedToReceiveAd(ad: Ad) {
                advanceInterstitial()
            }
        })
    }

    private fun loadAppnextInterstitial() {
        // On API 16 and below Appnext is skipped by advancing to the next network.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            advanceInterstitial()
            return
        }
        val interstitial = Interstitial(activity, PreferenceManager.getDefaultSharedPreferences(activity).getString("appnext_interstitial_identifier", "")!!)
        this.interstitial = interstitial
        // Shows the ad as soon as it loads, then resets so the next load starts from the first
        // network.
        interstitial.setOnAdLoadedCallback { bannerId -> this.interstitial!!.showAd(); resetInterstitialCounter() }
        interstitial.setOnAdErrorCallback { bannerId -> advanceInterstitial() }
        interstitial.loadAd()
    }

    private fun resetInterstitialCounter() {
        interstitialIndex = 0
    }

    // Falls back to the next network in the configured order, wrapping to the first one at the end
    private fun advanceInterstitial() {
        // Example with order ["a","s"]: a failure at index 0 moves to 1 and dispatches "s"; if
        // that also fails, index 2 is not less than 2, so it resets to 0 and nothing more loads
        // until the next loadInterstitial call.
        interstitialIndex++
        if (interstitialIndex >= interstitialOrder!!.length()) {
            interstitialIndex = 0
        } else {
            try {
                val type = interstitialOrder!!.getString(interstitialIndex)
                dispatchInterstitial(type)
            } catch (ignored: Exception) {
            }

        }
    }

    private fun resetBannerCounter() {
        bannerIndex = 0
    }

    /**
     * Same fallback as advanceInterstitial, applied to bannerOrder; exceptions from dispatching
     * are swallowed.
     */
    private fun advanceBanner() {
        bannerIndex++
        if (bannerIndex >= bannerOrder!!.length()) {
            bannerIndex = 0
        } else {
            try {
                val type = bannerOrder!!.getString(bannerIndex)
                dispatchBanner(type)
            } catch (ignored: Exception) {
            }

        }
    }

    fun destroy() {
        try {
            val inst = bannerView
            // Releases only above API 16, matching the levels at which Appnext objects are
            // created; each release has its own try, so a failure in one still lets the other run.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && inst != null) {
                inst.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val inst = interstitial
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN && inst != null) {
                inst.destroy()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
