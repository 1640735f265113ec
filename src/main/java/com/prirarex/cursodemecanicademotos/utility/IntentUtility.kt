package com.prirarex.cursodemecanicademotos.utility

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

object IntentUtility {

    // open the url in an external app (browser)
    @JvmStatic
    fun startWebActivity(context: Context, url: String) {
        // With no app to take the intent, only the stack trace prints and the call returns
        // normally.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    // start a deep link (mailto:, tel:, market:, ...) in its app; web pages stay in the web view
    @JvmStatic
    fun startIntentActivity(context: Context, url: String): Boolean {
        // No scheme gives null, and the match is case-sensitive, so both "HTTP:" and relative urls
        // go to an external app.
        val scheme = Uri.parse(url).scheme
        if (scheme == "http" || scheme == "https") {
            return false
        }
        startWebActivity(context, url)
        return true
    }
}
