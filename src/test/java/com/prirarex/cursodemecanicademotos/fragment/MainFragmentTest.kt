/*
 * Tests how MainFragment routes URLs: external sections, deep links, in-app links with back
 * through the history, the share item on image pages, and PDF pages. A loopback HTTP server,
 * started once per class, serves the image and PDF bodies, so the download paths run over real
 * sockets. Links are followed by calling the WebView's client directly. Back presses call the key
 * listener read from the WebView's private fields, and both helpers idle the activity afterwards.
 * AdManager is shared state, so interstitial checks compare references taken before and after.
 */
package com.prirarex.cursodemecanicademotos.fragment

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.prirarex.cursodemecanicademotos.R
import com.prirarex.cursodemecanicademotos.activity.MainActivity
import com.prirarex.cursodemecanicademotos.activity.idle
import com.prirarex.cursodemecanicademotos.activity.launch
import com.prirarex.cursodemecanicademotos.activity.loadedUrl
import com.prirarex.cursodemecanicademotos.activity.pick
import com.prirarex.cursodemecanicademotos.activity.snackbarTexts
import com.prirarex.cursodemecanicademotos.activity.webView
import com.prirarex.cursodemecanicademotos.admanager.AdManager
import com.prirarex.cursodemecanicademotos.utility.IntentUtility
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class MainFragmentTest {

    companion object {
        private const val FIRST_URL = "https://publisher.example/curso"

        // a 1x1 GIF image
        private val GIF = byteArrayOf(0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, 0x80.toByte(), 0, 0,
                0xC6.toByte(), 0x28, 0x28, 0, 0, 0, 0x2C, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B)

        private lateinit var server: HttpServer
        private lateinit var base: String

        // loopback server of the pages' images and PDF
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Paths map to the exact bodies served; motor.png is read from the launcher icon,
            // relative to the module directory the tests run in.
            val files = mapOf(
                    "/motor.png" to File("src/main/res/mipmap/ic_launcher.png").readBytes(),
                    "/rueda.gif" to GIF,
                    "/manual.pdf" to "%PDF-1.4\n%%EOF\n".toByteArray())
            // Port 0 lets the system pick a free port, which is read back into base once the
            // server has started; a backlog of 0 takes the system default.
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            server.createContext("/") { exchange ->
                val body = files.getValue(exchange.requestURI.path)
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            base = "http://localhost:${server.address.port}"
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = server.stop(0)
    }

    // a link clicked in the page
    private fun follow(activity: MainActivity, url: String) {
        // MainFragment's client consumes every link, so true is asserted; the idle lets loadUrl's
        // effects settle.
        assertTrue(shadowOf(webView(activity)).webViewClient.shouldOverrideUrlLoading(webView(activity), url))
        idle(activity)
    }

    // the back key as the WebView hands it to its key listener (Robolectric's WebView dispatches no keys)
    private fun pressBack(activity: MainActivity) {
        // mListenerInfo and mOnKeyListener are private View fields, read by reflection to reach
        // the listener that setupWebView installed.
        val listenerInfo = ReflectionHelpers.getField<Any>(webView(activity), "mListenerInfo")
        val listener = ReflectionHelpers.getField<View.OnKeyListener>(listenerInfo, "mOnKeyListener")
        assertTrue(listener.onKey(webView(activity), KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        idle(activity)
    }

    private fun awaitStartedActivity(activity: MainActivity): Intent {
        // Polls up to 100 times, 50 ms apart (about 5 seconds), since the chooser comes after the
        // image download; idling each round runs what was posted to the main thread.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("no activity started")
    }

    @Test
    fun externalSectionOpensInTheBrowser() {
        val activity = launch()
        // Id 2's URL matches LINKS_OPENED_IN_EXTERNAL_BROWSER, so it leaves as a VIEW intent, and
        // neither the loaded page nor the title changes.
        pick(activity, 2)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://publisher.example/tienda", started.dataString)
        assertEquals(FIRST_URL, loadedUrl(activity))
        assertEquals("Inicio", activity.supportActionBar!!.title)
    }

    @Test
    fun deepLinksStartTheirAppAndWebUrlsStay() {
        val activity = launch()
        pick(activity, 3)
        // The contact entry's mailto: link leaves the app the same way.
        assertEquals("mailto:contacto@publisher.example", shadowOf(activity).nextStartedActivity.dataString)

        follow(activity, "tel:123456")
        assertEquals("tel:123456", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(FIRST_URL, loadedUrl(activity))

        // An https URL is no deep link: false is returned and nothing starts.
        assertFalse(IntentUtility.startIntentActivity(activity, "$FIRST_URL/motor"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksLoadInTheWebViewAndBackWalksItsHistory() {
        val activity = launch()
        val interstitial = AdManager.interstitialAd
        follow(activity, "$FIRST_URL/motor")
        assertEquals("$FIRST_URL/motor", loadedUrl(activity))
        // the pages enter the history of Robolectric's WebView as a loaded page does
        shadowOf(webView(activity)).pushEntryToHistory(FIRST_URL)
        shadowOf(webView(activity)).pushEntryToHistory("$FIRST_URL/motor")
        // Following the link must have replaced the interstitial.
        assertNotSame(interstitial, AdManager.interstitialAd)

        // with the drawer open, back goes to the activity, which closes it
        activity.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        // With the drawer open, the activity closes it and the page stays.
        pressBack(activity)
        assertFalse(activity.isDrawerOpen)
        assertEquals("$FIRST_URL/motor", webView(activity).url)

        // Back then walks the history; with none left, the third press reaches the activity's exit
        // snackbar.
        pressBack(activity)
        assertEquals(FIRST_URL, webView(activity).url)
        assertTrue(snackbarTexts(activity).isEmpty())

        pressBack(activity)
        assertEquals(listOf(activity.getString(R.string.main_exit_snackbar)), snackbarTexts(activity))
    }

    @Test
    fun shareItemFollowsImagesAndSharesThem() {
        val activity = launch()
        val share = activity.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_main_share)
        // The share item starts hidden on the first, non-image page.
        assertFalse(share.isVisible)
        // Image matching ignores the query, so motor.png?size=2 still shows the item.
        follow(activity, "$base/motor.png?size=2")
        assertTrue(share.isVisible)
        follow(activity, "$FIRST_URL/motor")
        assertFalse(share.isVisible)

        for ((path, type, file) in listOf(
                Triple("/motor.png?size=2", "image/png", "image.png"), Triple("/rueda.gif", "image/gif", "image.gif"))) {
            follow(activity, base + path)
            shadowOf(activity).clickMenuItem(R.id.menu_main_share)
            val chooser = awaitStartedActivity(activity)
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(type, send.type)
            val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content://com.prirarex.cursodemecanicademotos.fileprovider/cache/$file", uri.toString())
            // A non-empty cache file shows the bytes were downloaded from the server.
            assertTrue(File(activity.cacheDir, file).length() > 0)
        }
    }

    @Test
    fun pdfLinkShowsThePdfViewAndBackHidesIt() {
        val activity = launch()
        val pdfView = activity.findViewById<View>(R.id.pdf_view)
        follow(activity, "$base/manual.pdf")
        assertEquals(View.VISIBLE, pdfView.visibility)
        // The PDF is not handed to the WebView, which keeps the first section.
        assertEquals(FIRST_URL, loadedUrl(activity))

        // Back from the activity hides the PDF view again.
        activity.onBackPressed()
        assertEquals(View.GONE, pdfView.visibility)
    }
}
