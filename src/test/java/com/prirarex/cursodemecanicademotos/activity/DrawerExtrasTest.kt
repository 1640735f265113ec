/*
 * Tests the drawer's extra entries, the launch-counted rate prompt and the ad setup through
 * MainActivity, using the helpers from MainActivityTest.kt. Entries are picked by menu item id: 5
 * share, 6 rate, 7 more apps, 8 about. Started intents come off the activity shadow's queue. Error
 * paths are forced by making Robolectric refuse intents that no activity resolves.
 */
package com.prirarex.cursodemecanicademotos.activity

import android.content.Intent
import android.view.View
import android.widget.RelativeLayout
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.prirarex.cursodemecanicademotos.R
import com.prirarex.cursodemecanicademotos.WebViewAppConfig
import com.prirarex.cursodemecanicademotos.admanager.AdManager
import com.prirarex.cursodemecanicademotos.utility.Preferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DrawerExtrasTest {

    private val storeUrl = "https://play.google.com/store/apps/details?id=com.prirarex.cursodemecanicademotos"

    /**
     * Pops one started intent per call, so each call consumes it; null when none is queued.
     */
    private fun startedUrl(activity: MainActivity): String? = shadowOf(activity).nextStartedActivity?.dataString

    // with no app to take the intent, the entry's error toast shows
    private fun assertErrorToast(activity: MainActivity, open: () -> Unit, message: Int) {
        // With checks on, starting an unresolvable intent throws, and the entry is expected to
        // show its toast instead; the checks are switched off again so later starts succeed.
        shadowOf(activity.application).checkActivities(true)
        open()
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast())
        shadowOf(activity.application).checkActivities(false)
    }

    @Test
    fun shareAppOffersTheStoreLink() {
        val activity = launch()
        pick(activity, 5)

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(activity.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The text is the share description followed directly by the store URL, with no separator
        // added.
        assertEquals(activity.getString(R.string.share_app_description) + storeUrl, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun rateAppOpensTheStorePage() {
        val activity = launch()
        pick(activity, 6)
        assertEquals(storeUrl, startedUrl(activity))

        // The same pick with checks on cannot resolve the store intent, so the rate error toast
        // shows.
        assertErrorToast(activity, { pick(activity, 6) }, R.string.error_rate_app_title)
    }

    @Test
    fun moreAppsOpensThePublisherPageFromTheDrawerAndAbout() {
        val activity = launch()
        pick(activity, 7)
        assertEquals("https://publisher.example/apps", startedUrl(activity))
        // The about page's website link opens the same publisher page as the drawer entry.
        activity.findViewById<View>(R.id.website).performClick()
        assertEquals("https://publisher.example/apps", startedUrl(activity))

        assertErrorToast(activity, { pick(activity, 7) }, R.string.error_more_apps_title)
    }

    @Test
    fun aboutShowsAndBackRestoresTheSection() {
        val activity = launch()
        val about = activity.findViewById<View>(R.id.about_us)
        pick(activity, 8)
        assertEquals(View.VISIBLE, about.visibility)
        assertEquals("Acerca de", activity.supportActionBar!!.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cv_consent).visibility)

        activity.findViewById<View>(R.id.tos_title).performClick()
        assertEquals("https://publisher.example/apps/policies", startedUrl(activity))

        // Back from about hides it and restores the first section rather than asking to exit.
        activity.onBackPressed()
        assertEquals(View.GONE, about.visibility)
        assertEquals("Inicio", activity.supportActionBar!!.title)
        assertTrue(drawerItem(activity, 0).isChecked)
    }

    @Test
    fun ratePromptShowsAtTheCountUntilAccepted() {
        val preferences = Preferences(RuntimeEnvironment.getApplication())
        val prompt = RuntimeEnvironment.getApplication().getString(R.string.main_rate_snackbar)
        // Starting two below RATE_COUNTER (for example 3 when it is 5), the first launch raises
        // the counter to 4 without a prompt, and the next launch shows it.
        preferences.setRateCounter(WebViewAppConfig.RATE_COUNTER - 2)
        assertTrue(snackbarTexts(launch()).isEmpty())
        assertEquals(WebViewAppConfig.RATE_COUNTER - 1, preferences.getRateCounter())

        val activity = launch()
        assertEquals(listOf(prompt), snackbarTexts(activity))
        clickSnackbarAction(activity)
        assertEquals(storeUrl, startedUrl(activity))
        // Accepting stores -1; from then on launches neither prompt nor change the counter.
        assertEquals(-1, preferences.getRateCounter())

        assertTrue(snackbarTexts(launch()).isEmpty())
        assertEquals(-1, preferences.getRateCounter())
    }

    @Test
    fun adsLoadTheBannerAndShowAnInterstitialOnEachPick() {
        val activity = launch()
        val adView = activity.findViewById<RelativeLayout>(R.id.adView).getChildAt(0) as AdView
        // non-personalized until the user consents
        assertEquals("1", adView.adRequest!!.networkExtras[AdMobAdapter::class.java]!!.getString("npa"))
        AdManager.setIsPersonalized(true)
        // setAdRequest must follow setIsPersonalized, or the cached request stays
        // non-personalized.
        AdManager.setAdRequest()
        val personalized = launch().findViewById<RelativeLayout>(R.id.adView).getChildAt(0) as AdView
        assertTrue(personalized.adRequest!!.networkExtras.isEmpty())
        // AdManager is one shared object, so the default is restored for later tests.
        AdManager.setIsPersonalized(false)
        AdManager.setAdRequest()

        val interstitial = AdManager.interstitialAd
        // Picking a section must replace the interstitial with a new one, shown once it reports
        // loaded.
        pick(activity, 1)
        assertNotSame(interstitial, AdManager.interstitialAd)
        assertTrue(AdManager.interstitialAd!!.isShown)
    }
}
