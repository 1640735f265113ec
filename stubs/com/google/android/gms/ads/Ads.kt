// Stand-in for the Google Mobile Ads SDK (not served here): only the members that AdManager calls.
// It reaches no network and shows nothing: a banner keeps the request it was given, an interstitial
// reports itself loaded at once and notes that it was shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.view.View

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)
    }
}

class AdRequest private constructor(val networkExtras: Map<Class<*>, Bundle>) {
    class Builder {
        private val networkExtras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, extras: Bundle): Builder {
            networkExtras[adapterClass] = extras
            return this
        }

        fun build(): AdRequest = AdRequest(networkExtras)
    }
}

open class AdListener {
    open fun onAdLoaded() {}
}

class AdView(context: Context) : View(context) {
    var adSize: AdSize? = null
    var adUnitId: String? = null
    var adRequest: AdRequest? = null
        private set

    fun loadAd(request: AdRequest) {
        adRequest = request
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isShown = false
        private set

    /**
     * onAdLoaded runs here before loadAd returns; the real SDK loads asynchronously over the
     * network.
     */
    fun loadAd(request: AdRequest) {
        adListener?.onAdLoaded()
    }

    fun show() {
        isShown = true
    }
}
