// Stand-in for the Google consent SDK (not served here): only the members that MainActivity calls.
// It reaches no server: loading the form always reports an error, so no form ever shows.
package com.google.ads.consent

import android.content.Context
import java.net.URL

enum class ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String) {}
}

class ConsentForm private constructor(private val listener: ConsentFormListener?) {

    fun load() {
        listener?.onConsentFormError("Consent form not available")
    }

    /**
     * Does nothing here, while the real form opens its dialog.
     */
    fun show() {}

    class Builder(context: Context, privacyUrl: URL?) {
        private var listener: ConsentFormListener? = null

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder = this

        fun withNonPersonalizedAdsOption(): Builder = this

        fun build(): ConsentForm = ConsentForm(listener)
    }
}
