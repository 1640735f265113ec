/*
 * Hosts a navigation drawer whose menu is built from resource arrays plus four fixed entries
 * (share, rate, more apps, about). Choosing an item shows the about view, calls a Utils helper,
 * opens an external browser, starts a deep-link intent, or swaps a MainFragment into the content
 * container. A start URL from the launching intent's extra or data is stored in mUrl before
 * setupDrawer runs. setupDrawer loads that URL if mUrl is set, otherwise the first menu item. Back
 * presses close the drawer first, then hide the about or PDF view, then ask for exit confirmation.
 * Banner, splash, interstitial ads and a launch-count rate prompt are wired in as well.
 */
package com.prirarex.cursodemecanicademotos.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.prirarex.cursodemecanicademotos.R
import com.prirarex.cursodemecanicademotos.WebViewAppConfig
import com.prirarex.cursodemecanicademotos.admanager.AdManager
import com.prirarex.cursodemecanicademotos.fragment.MainFragment
import com.prirarex.cursodemecanicademotos.listener.DrawerStateListener
import com.prirarex.cursodemecanicademotos.listener.LoadUrlListener
import com.prirarex.cursodemecanicademotos.utility.IntentUtility
import com.prirarex.cursodemecanicademotos.utility.Preferences
import com.prirarex.cursodemecanicademotos.utils.Utils
import com.github.barteksc.pdfviewer.PDFView
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdView
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import java.net.MalformedURLException
import java.net.URL
import java.util.ArrayList

/**
 * Implements LoadUrlListener and DrawerStateListener so fragments can report page loads, which
 * trigger an interstitial, and can ask about the drawer or route their back button through this
 * activity.
 */
class MainActivity : AppCompatActivity(), LoadUrlListener, DrawerStateListener {

    private var mDrawerLayout: DrawerLayout? = null
    private var mNavigationView: NavigationView? = null

    private var mDrawerToggle: ActionBarDrawerToggle? = null
    /**
     * Filled by handleExtras or handleData before setupDrawer runs. A non-null value makes the
     * first screen that URL instead of the first drawer item.
     */
    private var mUrl: String? = null

    /**
     * urls, titles, shareList and icons are parallel arrays of equal length, indexed by menu item
     * id. setupMenu uses each array index as the item id.
     */
    private lateinit var urls: Array<String>
    private lateinit var titles: Array<String>
    private lateinit var shareList: Array<String>
    /**
     * The last drawer item that led to in-app content. Its checked state and title are restored
     * when the about view is dismissed.
     */
    private var lastItem: MenuItem? = null
    private lateinit var icons: Array<Int?>
    private var form: ConsentForm? = null

    companion object {
        const val EXTRA_URL = "url"

        @JvmStatic
        fun newIntent(context: Context): Intent {
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        }

        @JvmStatic
        fun newIntent(context: Context, url: String?): Intent {
            return Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra(EXTRA_URL, url)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        intent.extras?.also {
            handleExtras(it)
        }

        // Read after the extras, so a data URI overrides an EXTRA_URL value when both are present.
        // Both must run before setupDrawer, which reads mUrl.
        intent.dataString?.also {
            handleData(it)
        }

        setupActionBar()
        setupDrawer(savedInstanceState)
        setupView()

        //implementacion de banner en layout al fondo
        val adLayout = findViewById<RelativeLayout>(R.id.adView)
        val adView = AdView(this)
        adLayout.addView(adView)
        // The banner AdView is created in code and added to the placeholder layout before
        // AdManager is asked to fill it.
        AdManager.showGoogleAdmob(this, adView)
        AdManager.showSplash(this, applicationContext)
        checkRateCounter()
        findViewById<TextView>(R.id.website).setOnClickListener {
            Utils.moreApplications(this)
        }
        findViewById<TextView>(R.id.tos_title).setOnClickListener {
            Utils.tosLink(this)
        }
        findViewById<CardView>(R.id.cv_consent).visibility = View.GONE
    }

    override fun onStart() {
        super.onStart()
    }



    override fun onResume() {
        super.onResume()}

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    // forward the result to the current fragment
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Forwards the result to whichever fragment currently occupies the drawer content
        // container, which is the one placed by selectDrawerItem.
        val f = supportFragmentManager.findFragmentById(R.id.container_drawer_content)
        f?.onActivityResult(requestCode, resultCode, intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The drawer toggle gets the first chance at the home button, so the explicit home branch
        // below runs only when the toggle does not consume it.
        if (mDrawerToggle!!.onOptionsItemSelected(item))
            return true

        if (item.itemId == android.R.id.home) {
            startActivity(newIntent(this))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The drawer indicator is synced here, after state restoration, so the icon matches a
        // drawer restored as open.
        mDrawerToggle!!.syncState()
    }

    override fun onConfigurationChanged(newConfiguration: Configuration) {
        super.onConfigurationChanged(newConfiguration)
        mDrawerToggle!!.onConfigurationChanged(newConfiguration)
    }


    /**
     * Back is handled in a fixed order: open drawer, visible about view, visible PDF view, then
     * exit confirmation. Each press undoes only one layer.
     */
    override fun onBackPressed() {
        if (isDrawerOpen) {
            mDrawerLayout!!.closeDrawer(GravityCompat.START)
        } else {
            val vScroll = findViewById<ScrollView>(R.id.about_us)
            val vPdf = findViewById<PDFView>(R.id.pdf_view)
            if (vScroll.visibility == View.VISIBLE) {
                vScroll.visibility = View.GONE
                if (lastItem != null) {
                    lastItem!!.isChecked = true
                }
                // If lastItem is null, this sets the title to null.
                supportActionBar!!.title = lastItem?.title
            } else if (vPdf.visibility == View.VISIBLE) {
                vPdf.visibility = View.GONE
            } else {
                // Snackbar exit-off (discard application)
                Snackbar
                        .make(findViewById(R.id.main_coordinator_layout), R.string.main_exit_snackbar, Snackbar.LENGTH_LONG)
                        .setAction(R.string.main_exit_confirm) { super@MainActivity.onBackPressed() }
                        .show()
            }
        }
    }

    /**
     * The URL is ignored. Every reported load simply asks AdManager for an interstitial.
     */
    override fun onLoadUrl(url: String) {
        AdManager.showInterstitialAd(this, applicationContext)
    }

    override val isDrawerOpen: Boolean
        get() = mDrawerLayout!!.isDrawerOpen(GravityCompat.START)


    /**
     * Routes a fragment's back request through the same layered logic as the system back key.
     */
    override fun onBackButtonPressed() {
        onBackPressed()
    }

    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayUseLogoEnabled(false)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
    }

    private fun setupDrawer(savedInstanceState: Bundle?) {
        mDrawerLayout = findViewById<DrawerLayout>(R.id.main_drawer_layout)
        mNavigationView = findViewById<NavigationView>(R.id.main_drawer_navigation)
        val navigationView = findViewById<NavigationView>(R.id.main_drawer_navigation)
        val firstItemMenu = setupMenu(navigationView.menu)
        // Returning true from the listener marks the tapped item as the selected item.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            // show (load) interstitial ad
            AdManager.showInterstitialAd(this@MainActivity, applicationContext)
            // select item
            selectDrawerItem(menuItem)
            true
        }

        // Invalidating the options menu on open and close lets the menu be re-prepared for the
        // drawer's new state.
        mDrawerToggle = object : ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
            override fun onDrawerClosed(drawerView: View) {
                // call onPrepareOptionsMenu()
                supportInvalidateOptionsMenu()
            }

            override fun onDrawerOpened(drawerView: View) {
                // call onPrepareOptionsMenu()
                supportInvalidateOptionsMenu()
            }
        }
        mDrawerLayout?.addDrawerListener(mDrawerToggle!!)

        // default section (fragment)
        if (savedInstanceState == null) {
            if (mUrl == null) {
                selectDrawerItem(firstItemMenu)
            } else {
                selectDrawerItem(mUrl!!)
            }
        }
    }

    private fun setupMenu(menu: Menu): MenuItem? {
        // navigation: titles (with blank entries for header name)
        titles = ArrayList(listOf(*resources.getStringArray(R.array.navigation_title_list))).apply {
            add("")
            add(getString(R.string.share_app))
            add(getString(R.string.rate_app))
            add(getString(R.string.more_apps))
            add(getString(R.string.about_us))
        }.toTypedArray()

        // navigation: url links (with blank entries for header name)
        urls = ArrayList(listOf(*resources.getStringArray(R.array.navigation_url_list))).apply {
            add("")
            add("a")
            add("a")
            add("a")
            add("a")
        }.toTypedArray()

        // navigation: icons (with blank entries for header name)
        val typed = resources.obtainTypedArray(R.array.navigation_icon_list)
        // getResourceId returns -1 for entries without a resource, and -1 later means "no icon".
        val icon = arrayOfNulls<Int>(typed.length())
        for (i in icon.indices) {
            icon[i] = typed.getResourceId(i, -1)
        }
        icons = ArrayList(listOf(*icon)).apply {
            add(-1)
            add(R.drawable.ic_action_share)
            add(R.drawable.ic_action_rate)
            add(R.drawable.ic_action_more_apps)
            add(R.drawable.ic_action_about_us)
        }.toTypedArray()
        // The TypedArray is recycled only after every id has been copied out.
        typed.recycle()

        // navigation: share url (with empty entries for header name)
        shareList = ArrayList(listOf(*resources.getStringArray(R.array.navigation_share_list))).apply {
            add("")
            add("Compartir")
            add("Compartir")
            add("Compartir")
            add("Compartir")
        }.toTypedArray()

        // clear previous menu
        menu.clear()

        // set complete menu
        var group = menu
        var firstItem: MenuItem? = null
        // Each empty URL starts a submenu, and the following items are added to it until the next
        // header. The navigation title, URL, icon and share resource arrays must have the same
        // length, or the indexing here goes out of range.
        for (i in titles.indices) {
            // blank url: section header (submenu)
            if (urls[i] == "") {
                group = menu.addSubMenu(Menu.NONE, i, i, titles[i])
            } else {
                val mi = group.add(Menu.NONE, i, i, titles[i])
                // check drawable (icon)
                val resId = icons[i]
                // Entries holding -1, such as the header slot, get no icon.
                if (resId == null || resId != -1) {
                    mi.setIcon(icons[i]!!)
                }
                // check first item
                if (firstItem == null) {
                    firstItem = mi
                }
            }

        }
        lastItem = firstItem
        return firstItem
    }

    private fun selectDrawerItem(item: MenuItem?) {
        val vScroll = findViewById<ScrollView>(R.id.about_us)
        // item must be non-null. The four fixed entries are recognised by id relative to
        // titles.size, so they must stay the last four entries built in setupMenu.
        if (item!!.itemId == titles.size - 1) {
            vScroll.visibility = View.VISIBLE
            item.isCheckable = true
            mNavigationView!!.setCheckedItem(item.itemId)
            supportActionBar!!.title = item.title
            mDrawerLayout!!.closeDrawers()
        } else if (item.itemId == titles.size - 2) { //more apps option
            Utils.moreApplications(this)
        } else if (item.itemId == titles.size - 3) { //rate app
            Utils.rateApplication(this)
        } else if (item.itemId == titles.size - 4) { //share app
            Utils.shareApplication(this)
        } else {
            vScroll.visibility = View.GONE
            // This works because each item's id equals its index in urls.
            val url = urls[item.itemId]

            // Checked before lastItem is updated, so external links leave the current selection,
            // title and content untouched.
            if (isLinkExternal(url)) {
                IntentUtility.startWebActivity(this, url)
                return
            }

            // save last menu item
            lastItem = item

            // check if it is a deep link (facebook, youtube, etc)
            if (IntentUtility.startIntentActivity(this, url)) {
                // lastItem has already been updated at this point, even though a deep link leaves
                // the displayed fragment unchanged.
                return
            }

            // generate web view fragment
            val f = MainFragment.newInstance(url, shareList[item.itemId])

            // replace fragment (frame layout)
            supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container_drawer_content, f)
                    .commitAllowingStateLoss()

            // checkable item drawer
            item.isCheckable = true
            // setCheckedItem uses the item id, which is its array index.
            mNavigationView!!.setCheckedItem(item.itemId)

            // update title
            supportActionBar!!.title = item.title

            // close drawer layout
            mDrawerLayout!!.closeDrawers()
        }
    }

    private fun isLinkExternal(url: String?): Boolean {
        // Uses a substring match: the URL is external if any configured entry appears anywhere in
        // it. url must be non-null.
        for (l in WebViewAppConfig.LINKS_OPENED_IN_EXTERNAL_BROWSER) {
            if (url!!.contains(l)) {
                return true
            }
        }
        return false
    }

    /**
     * Used only for a start URL from the intent. The fragment gets an empty share text, no drawer
     * item is checked, and the title falls back to the app name.
     */
    private fun selectDrawerItem(url: String) {
        // check if it is a deep link (facebook, youtube, etc)
        if (IntentUtility.startIntentActivity(this, url)) {
            return
        }
        // generate fragment
        val f = MainFragment.newInstance(url, "")
        // replace fragment (frame layout)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.container_drawer_content, f)
                .commitAllowingStateLoss()

        // update checkable item drawer (none)
        mNavigationView!!.setCheckedItem(-1)
        // update title
        supportActionBar!!.title = getString(R.string.app_name)
        // close drawer layout
        mDrawerLayout!!.closeDrawers()
    }

    private fun handleExtras(extras: Bundle) {
        // When the key is present but its value is null, mUrl stays null and the first drawer item
        // is shown.
        if (extras.containsKey(EXTRA_URL)) {
            mUrl = extras.getString(EXTRA_URL)
        }
    }

    private fun handleData(data: String) {
        mUrl = data
    }

    private fun setupView() {
        // header (drawer)
        val navigationView = findViewById<NavigationView>(R.id.main_drawer_navigation)
        // Inflates the header only if the layout did not already supply one, so repeated calls do
        // not stack headers.
        if (navigationView.getHeaderView(0) == null) {
            navigationView.addHeaderView(layoutInflater.inflate(R.layout.navigation_header, navigationView, false))
        }
    }

    // rate action: open the store page and stop asking
    private fun onRateConfirmed(activity: MainActivity, preferences: Preferences, v: View?) {
        Utils.rateApplication(activity)
        // -1 is the sentinel that checkRateCounter treats as "never ask again".
        preferences.setRateCounter(-1)
    }


    /**
     * Counts activity creations. For example, with a stored 4 and a RATE_COUNTER of 5, it stores 5
     * and shows the prompt. This repeats on every later creation until the rate action sets -1.
     */
    private fun checkRateCounter() {
        val preferences = Preferences(this)
        val rateCounter = preferences.getRateCounter()
        if (rateCounter == -1) {
            return
        }
        preferences.setRateCounter(rateCounter + 1)
        if (rateCounter + 1 >= WebViewAppConfig.RATE_COUNTER) {
            Snackbar
                    .make(findViewById(R.id.main_coordinator_layout), R.string.main_rate_snackbar, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.main_rate_confirm) { onRateConfirmed(this, preferences, it) }
                    .show()
        }
    }

    private fun displayConsentForm() {
        var privacyUrl: URL? = null
        try {
            // A malformed link leaves privacyUrl null, and that null is passed to the builder.
            privacyUrl = URL(Utils.getTosLink())
        } catch (e: MalformedURLException) {
        }
        form = ConsentForm.Builder(this, privacyUrl)
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // The form is shown only from the loaded callback, because load() is
                        // asynchronous.
                        form?.show()
                    }

                    override fun onConsentFormOpened() {

                    }

                    override fun onConsentFormClosed(
                            consentStatus: ConsentStatus, userPrefersAdFree: Boolean?) {
                        // The personalization flag is set before setAdRequest so that the rebuilt
                        // request reflects the user's choice.
                        AdManager.setIsPersonalized(consentStatus === ConsentStatus.PERSONALIZED)
                        AdManager.setAdRequest()
                    }

                    override fun onConsentFormError(errorDescription: String) {
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build()

        form?.load()
    }
}
