/*
 * Shows one section's page in a WebView and sends every URL it opens through loadUrl. loadUrl
 * hands non-web schemes to another app. For any other URL it records it, reports it to the
 * activity through LoadUrlListener and lets Utils update the share item. It then loads the page
 * or, when the path ends in .pdf, downloads the file on a worker thread into the activity's PDF
 * view. The hosting activity must implement both listener interfaces, as the fragment casts it to
 * each. Back keys on the WebView walk its history unless the drawer is open or no history is left;
 * in those cases the activity takes them.
 */
package com.prirarex.cursodemecanicademotos.fragment

import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.github.barteksc.pdfviewer.PDFView
import com.prirarex.cursodemecanicademotos.R
import com.prirarex.cursodemecanicademotos.listener.DrawerStateListener
import com.prirarex.cursodemecanicademotos.listener.LoadUrlListener
import com.prirarex.cursodemecanicademotos.utility.IntentUtility
import com.prirarex.cursodemecanicademotos.utils.Utils
import java.io.IOException
import java.net.URL

class MainFragment : Fragment() {

    /**
     * Last URL that loadUrl kept; it is read with !! when the view and the menu are created, so
     * the url argument from newInstance is required.
     */
    private var mUrl: String? = null
    private var mWebView: WebView? = null

    companion object {
        private const val ARGUMENT_URL = "url"
        private const val ARGUMENT_SHARE = "share"

        @JvmStatic
        fun newInstance(url: String, share: String): MainFragment {
            return MainFragment().apply {
                arguments = Bundle().apply {
                    putString(ARGUMENT_URL, url)
                    putString(ARGUMENT_SHARE, share)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        mUrl = arguments?.getString(ARGUMENT_URL)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_main, container, false)
        mWebView = view.findViewById(R.id.main_webview)
        setupWebView()
        loadUrl(mUrl!!)
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_main, menu)
        Utils.context = requireContext()
        Utils.menuShare = menu.findItem(R.id.menu_main_share)
        // the menu is new: show the share item again if the page is an image
        Utils.checkUrl(mUrl!!)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_main_share) {
            Utils.shareImage(requireActivity())
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupWebView() {
        mWebView!!.settings.javaScriptEnabled = true
        mWebView!!.webViewClient = object : WebViewClient() {
            // Returning true keeps the WebView from loading the link itself, so loadUrl alone
            // decides where it goes.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                loadUrl(url)
                return true
            }
        }
        mWebView!!.setOnKeyListener { _, keyCode, event ->
            if (keyCode != KeyEvent.KEYCODE_BACK) {
                return@setOnKeyListener false
            }
            // Only the down action acts, but the up action is consumed too.
            if (event.action == KeyEvent.ACTION_DOWN) {
                val listener = activity as DrawerStateListener
                if (!listener.isDrawerOpen && mWebView!!.canGoBack()) {
                    mWebView!!.goBack()
                } else {
                    listener.onBackButtonPressed()
                }
            }
            true
        }
    }

    // every url of this section goes through here
    private fun loadUrl(url: String) {
        // deep link (facebook, youtube, etc)
        if (IntentUtility.startIntentActivity(requireContext(), url)) {
            return
        }
        // Set only for URLs that stay in the app, so a deep link leaves the current page and the
        // share state as they were.
        mUrl = url
        (activity as LoadUrlListener).onLoadUrl(url)
        Utils.checkUrl(url)
        // Only the path is tested, so a query after .pdf still selects the PDF view; the WebView
        // keeps its previous page.
        if (Uri.parse(url).path?.endsWith(".pdf") == true) {
            showPdf(url)
        } else {
            mWebView!!.loadUrl(url)
        }
    }

    private fun showPdf(url: String) {
        val pdfView = requireActivity().findViewById<PDFView>(R.id.pdf_view)
        pdfView.visibility = View.VISIBLE
        Thread {
            try {
                // Blocks on the network, hence the worker thread; the bytes go back through post
                // so the PDF view loads them on the UI thread.
                val bytes = URL(url).openStream().use { it.readBytes() }
                pdfView.post { pdfView.fromBytes(bytes).load() }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }
}
