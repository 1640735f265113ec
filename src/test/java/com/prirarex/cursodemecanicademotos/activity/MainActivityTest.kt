/*
 * Holds shared top-level helpers for the activity and fragment tests, and tests MainActivity's
 * start, section picking, back handling and start URLs. launch sets up an activity and idles it so
 * that posted work and the drawer animation finish before any assertion. pick and
 * clickSnackbarAction idle the same way after acting. loadedUrl reads the last URL handed to the
 * WebView's shadow, and snackbarTexts walks the coordinator layout for snackbar text views.
 */
package com.prirarex.cursodemecanicademotos.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import org.robolectric.RuntimeEnvironment
import com.google.android.material.navigation.NavigationView
import com.prirarex.cursodemecanicademotos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// helpers shared by the tests of the app's jobs

fun launch(intent: Intent? = null): MainActivity {
    // setup moves the activity through create, start, resume and visible; a null intent means
    // Robolectric's default launch intent.
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idle(activity)
    return activity
}

// runs what is due on the main thread, then draws once so that the drawer's animation ends
fun idle(activity: MainActivity) {
    // A second of looper time lets delayed posts run too.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
    // Runs anything the draw posted.
    shadowOf(Looper.getMainLooper()).idle()
}

fun webView(activity: MainActivity): WebView = activity.findViewById(R.id.main_webview)

fun loadedUrl(activity: MainActivity): String? = shadowOf(webView(activity)).lastLoadedUrl

fun drawerItem(activity: MainActivity, id: Int): MenuItem =
        activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu.findItem(id)

// picks a drawer entry as a tap on it does
fun pick(activity: MainActivity, id: Int) {
    // Runs the NavigationView's item-selected handling as a tap would; the id is the item's menu
    // id, the same one drawerItem looks up.
    activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu.performIdentifierAction(id, 0)
    idle(activity)
}

// texts of the snackbars shown on the coordinator layout
fun snackbarTexts(activity: MainActivity): List<String> {
    val texts = ArrayList<String>()
    fun collect(view: View) {
        if (view is TextView && view.id == com.google.android.material.R.id.snackbar_text) texts.add(view.text.toString())
        // Recurses through every group, so snackbars nested anywhere under the layout are found;
        // an empty list means none is attached.
        if (view is ViewGroup) for (i in 0 until view.childCount) collect(view.getChildAt(i))
    }
    collect(activity.findViewById(R.id.main_coordinator_layout))
    return texts
}

fun clickSnackbarAction(activity: MainActivity) {
    activity.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
    idle(activity)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val firstUrl = "https://publisher.example/curso"

    @Test
    fun startShowsTheFirstSectionAndTheDrawer() {
        val activity = launch()
        val menu = activity.findViewById<NavigationView>(R.id.main_drawer_navigation).menu
        val entries = ArrayList<String>()
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            entries.add(item.title.toString())
            // Submenu titles follow their parent item, so the untitled group shows as an empty
            // string before the extra entries.
            item.subMenu?.let { sub -> for (j in 0 until sub.size()) entries.add(sub.getItem(j).title.toString()) }
        }
        val title = activity.supportActionBar!!.title
        println("Title: $title")
        println("Drawer: $entries")
        println("Web view: ${loadedUrl(activity)}")

        assertEquals("Inicio", title)
        assertEquals(listOf("Inicio", "Motor", "Tienda", "Contacto", "",
                "Compartir aplicación", "Calificar aplicación", "Más aplicaciones", "Acerca de"), entries)
        // Exactly one header view is expected in the drawer.
        assertEquals(1, activity.findViewById<NavigationView>(R.id.main_drawer_navigation).headerCount)
        assertEquals(firstUrl, loadedUrl(activity))
    }

    @Test
    fun pickingASectionLoadsItsUrl() {
        val activity = launch()
        // Opened without animation so it is open at once; the pick must close it.
        activity.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        pick(activity, 1)

        assertEquals("$firstUrl/motor", loadedUrl(activity))
        assertTrue(drawerItem(activity, 1).isChecked)
        assertEquals("Motor", activity.supportActionBar!!.title)
        assertFalse(activity.isDrawerOpen)
    }

    @Test
    fun backClosesTheDrawerThenAsksToExit() {
        val activity = launch()
        activity.findViewById<DrawerLayout>(R.id.main_drawer_layout).openDrawer(GravityCompat.START, false)
        // The first back closes the drawer with no snackbar; only the second back asks to exit.
        activity.onBackPressed()
        idle(activity)
        assertFalse(activity.isDrawerOpen)
        assertTrue(snackbarTexts(activity).isEmpty())

        activity.onBackPressed()
        idle(activity)
        assertEquals(listOf(activity.getString(R.string.main_exit_snackbar)), snackbarTexts(activity))
        assertFalse(activity.isFinishing)
        // Only the snackbar's action finishes the activity.
        clickSnackbarAction(activity)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun startsOnAGivenUrl() {
        val context = RuntimeEnvironment.getApplication()
        val url = "https://publisher.example/curso/frenos"
        // A URL passed either as newIntent's extra or as the intent's data is loaded instead of
        // the first section; the title is the app name and no drawer item is checked.
        val byExtra = launch(MainActivity.newIntent(context, url))
        val byData = launch(Intent(Intent.ACTION_VIEW, Uri.parse(url), context, MainActivity::class.java))

        for (activity in listOf(byExtra, byData)) {
            assertEquals(url, loadedUrl(activity))
            assertEquals(activity.getString(R.string.app_name), activity.supportActionBar!!.title)
            assertNull(activity.findViewById<NavigationView>(R.id.main_drawer_navigation).checkedItem)
        }
    }
}
