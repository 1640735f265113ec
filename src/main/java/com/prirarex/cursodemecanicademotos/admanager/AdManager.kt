/*
 * Configures the banner and interstitial ads from one AdRequest cached in this object.
 * setIsPersonalized only records the choice; the cached request changes only when setAdRequest
 * rebuilds it, so a consent change must be followed by setAdRequest. Each interstitial call makes
 * a new ad, shows it from its load callback and keeps it in interstitialAd.
 */
package com.prirarex.cursodemecanicademotos.admanager

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd

object AdManager {

    // test ad units of the ads SDK
    private const val BANNER_AD_UNIT_ID = "ca-app-pub-3940256099942544/6300978111"
    private const val INTERSTITIAL_AD_UNIT_ID = "ca-app-pub-3940256099942544/1033173712"

    private var isPersonalized = false
    /**
     * Built lazily by getAdRequest, then shared by every banner and interstitial until
     * setAdRequest replaces it.
     */
    private var adRequest: AdRequest? = null
    var interstitialAd: InterstitialAd? = null
        private set

    @JvmStatic
    fun setIsPersonalized(personalized: Boolean) {
        isPersonalized = personalized
    }

    // build the request of every ad (non-personalized until the user consents)
    @JvmStatic
    fun setAdRequest() {
        val builder = AdRequest.Builder()
        if (!isPersonalized) {
            val extras = Bundle()
            // The npa extra, keyed by the adapter class, marks the request non-personalized; a
            // personalized request carries no extras at all.
            extras.putString("npa", "1")
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        adRequest = builder.build()
    }

    private fun getAdRequest(): AdRequest {
        if (adRequest == null) {
            setAdRequest()
        }
        return adRequest!!
    }

    // banner at the bottom of the screen
    @JvmStatic
    fun showGoogleAdmob(activity: Activity, adView: AdView) {
        adView.adSize = AdSize.BANNER
        adView.adUnitId = BANNER_AD_UNIT_ID
        adView.loadAd(getAdRequest())
    }

    // interstitial at start
    @JvmStatic
    fun showSplash(activity: Activity, context: Context) {
        showInterstitialAd(activity, context)
    }

    // interstitial shown as soon as it has loaded
    @JvmStatic
    fun showInterstitialAd(activity: Activity, context: Context) {
        val ad = InterstitialAd(context)
        ad.adUnitId = INTERSTITIAL_AD_UNIT_ID
        ad.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Skips the show once the activity is finishing.
                if (!activity.isFinishing) {
                    ad.show()
                }
            }
        }
        ad.loadAd(getAdRequest())
        // Replaces any earlier ad, so the field always refers to the newest one.
        interstitialAd = ad
    }
}
