/*
 * Opens store, publisher and policy pages through implicit intents, and lets the user share the
 * image currently shown in the app. checkUrl receives each visited URL, stores it in lastUrl and,
 * on the UI thread, shows or hides menuShare depending on whether the query-free URL matches a
 * pattern in WebViewAppConfig.IMAGE_TYPES. shareImage later reloads that same lastUrl with Glide,
 * writes the result into the cache directory and offers it through a chooser. Both context and
 * menuShare must be assigned before checkUrl can change the menu.
 */
package com.prirarex.cursodemecanicademotos.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.MenuItem
import android.widget.Toast
import androidx.core.content.FileProvider
import com.prirarex.cursodemecanicademotos.R
import com.prirarex.cursodemecanicademotos.WebViewAppConfig
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.load.resource.gif.GifDrawableResource
import com.bumptech.glide.load.resource.transcode.GifDrawableBytesTranscoder
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlin.jvm.JvmStatic
import org.jetbrains.anko.runOnUiThread

object Utils {

    /**
     * Toggled by checkUrl; isInitialized is checked before each access, so it may be assigned
     * whenever the menu exists.
     */
    lateinit var menuShare: MenuItem
    /**
     * Full URL, query included, from the latest checkUrl call; shareImage loads exactly this
     * string.
     */
    private var lastUrl: String = ""
    private var splashActivity: Activity? = null
    private var splashLoaded = false
    private var dataLoaded = false
    /**
     * Used only by checkUrl, to post the menu update through Anko's runOnUiThread.
     */
    lateinit var context:Context


    /**
     * Sends plain text made of the share description with the store link appended straight after
     * it, wrapped in a chooser; any exception is only printed.
     */
    fun shareApplication(context: Context) {
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            var strShareMessage = context.getString(R.string.share_app_description)
            strShareMessage +=
                "https://play.google.com/store/apps/details?id=com.prirarex.cursodemecanicademotos"
            shareIntent.putExtra(Intent.EXTRA_TEXT, strShareMessage)
            context.startActivity(
                Intent.createChooser(
                    shareIntent,
                    context.getString(R.string.share_app_choose_title)
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * When no activity can handle the https store link, a toast is shown instead.
     */
    fun rateApplication(context: Context) {
        val linkPlay =
            "https://play.google.com/store/apps/details?id=com.prirarex.cursodemecanicademotos"
        val uri = Uri.parse(linkPlay)
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_rate_app_title, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

    }

    fun moreApplications(context: Context) {
        val linkPlayMoreApps = "https://publisher.example/apps"
        val uri = Uri.parse(linkPlayMoreApps)
        val myAppLinkToMarket = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(myAppLinkToMarket)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.error_more_apps_title, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

    }

    /**
     * Unlike the store helpers, a missing handler here is only logged, with no toast.
     */
    fun tosLink(context: Context) {
        val linkPrivacy = getTosLink()
        val uri = Uri.parse(linkPrivacy)
        val privacyIntent = Intent(Intent.ACTION_VIEW, uri)
        try {
            context.startActivity(privacyIntent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }

    }

    /**
     * Fixed address that tosLink turns into its ACTION_VIEW intent.
     */
    fun getTosLink(): String {
        return "https://publisher.example/apps/policies"
    }

    // Shows the share menu item only while the current URL (without its query) points to an image.
    @JvmStatic
    fun checkUrl(url: String){
        try {
            // Stored before anything that can throw, so shareImage still sees the new URL if the
            // menu update fails.
            lastUrl = url
            val checkedUrl = if(url.contains('?')){
                url.split('?')[0]
            } else{
                url
            }
            // Menu items may only change on the UI thread; if context is not yet set, the
            // exception falls to the empty catch and visibility stays as it was.
            context.runOnUiThread {
                for(value in WebViewAppConfig.IMAGE_TYPES){
                    // matches needs the whole URL to fit the pattern; the first match shows the
                    // item and returns from the lambda, skipping the hide below.
                    if(Regex(value).matches(checkedUrl) && this@Utils::menuShare.isInitialized){
                        menuShare.isVisible = true
                        return@runOnUiThread
                    }
                }
                // Reached only when no pattern matched.
                if (this@Utils::menuShare.isInitialized) {
                    menuShare.isVisible = false
                }
            }
        }catch (e:Exception){

        }

    }

    /**
     * Picks GIF or bitmap decoding from the query-free suffix of lastUrl and passes the loaded
     * resource to a local saver that shares it through the FileProvider authority packageName +
     * ".fileprovider".
     */
    @JvmStatic
    fun shareImage(activity: Activity){

        val sendIntent = Intent(Intent.ACTION_SEND)
        val contentResolver = activity.contentResolver

        // Writes to cacheDir/image.png, replacing the previous shared image, then shares a content
        // URI for that file; PNG is lossless, so the quality value 100 has no effect.
        fun saveBitmapFile(bitmap: Bitmap?) {

            var outputStream: OutputStream? = null
            var uri:Uri? = null
            try {
                var file = File(activity.cacheDir, "image.png")
                file.deleteOnExit()
                outputStream = contentResolver.openOutputStream(Uri.fromFile(file))

                if(outputStream == null){
                    Toast.makeText(activity, R.string.error_share_image_title, Toast.LENGTH_LONG).show()
                }
                if(!bitmap!!.compress(Bitmap.CompressFormat.PNG, 100, outputStream)){
                    Toast.makeText(activity, R.string.error_share_image_title, Toast.LENGTH_LONG).show()
                }
                else {
                    sendIntent.type = "image/png"
                    // The content URI lets the chosen app read the cache file through the provider
                    // declared under this authority.
                    uri = FileProvider.getUriForFile(
                        activity,
                        "${activity.packageName}.fileprovider",
                        file
                    )
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    activity.startActivity(
                        Intent.createChooser(
                            sendIntent,
                            activity.getString(R.string.share_app_choose_title)
                        )
                    )
                }
            }catch (eio:IOException){
                if(uri != null){
                    contentResolver.delete(uri, null, null)
                }
            }finally {
                // Closes the stream on every path; errors from close are ignored.
                outputStream?.let {
                    try {
                        it.close()
                    }catch (e:Exception){

                    }
                }
            }

        }

        // Turns the GIF drawable back into its raw bytes with Glide's GifDrawableBytesTranscoder,
        // writes them to cacheDir/image.gif and shares them as image/gif.
        fun saveGifFile(gif: GifDrawable?) {

            var outputStream: OutputStream? = null
            var uri:Uri? = null
            try {
                var file = File(activity.cacheDir, "image.gif")
                file.deleteOnExit()
                outputStream = contentResolver.openOutputStream(Uri.fromFile(file))

                if(outputStream == null){
                    Toast.makeText(activity, R.string.error_share_image_title, Toast.LENGTH_LONG).show()
                }

                val bytesResult = GifDrawableBytesTranscoder().transcode(GifDrawableResource(gif), Options())
                outputStream?.write(bytesResult!!.get())
                outputStream?.flush()
                // Closed before sharing so the bytes are on disk when the receiver opens the file;
                // the finally block closes it again.
                outputStream?.close()
                uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file
                )
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri)
                sendIntent.type = "image/gif"
                activity.startActivity(
                    Intent.createChooser(
                        sendIntent,
                        activity.getString(R.string.share_app_choose_title)
                    )
                )
            }catch (eio:IOException){
                if(uri != null){
                    contentResolver.delete(uri, null, null)
                }
            }finally {
                outputStream?.let {
                    try {
                        it.close()
                    }catch (e:Exception){

                    }
                }
            }

        }

        // Same query stripping as checkUrl, so "a.gif?x=1" counts as a GIF; endsWith is
        // case-sensitive, so ".GIF" takes the bitmap path.
        var checkedUrl = if(lastUrl.contains('?')){
            lastUrl.split('?')[0]
        } else{
            lastUrl
        }

        if(checkedUrl.endsWith(".gif")){
            // CustomTarget has no view, so Glide hands the decoded GIF to onResourceReady;
            // onLoadCleared has nothing to release because the resource is only used inside the
            // saver.
            Glide.with(activity)
                .asGif()
                .load(lastUrl)
                .into(object: CustomTarget<GifDrawable>(){
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        resource: GifDrawable,
                        transition: Transition<in GifDrawable>?
                    ) {
                        saveGifFile(resource)
                    }

                })
        }else{
            // Every non-GIF URL is decoded to a Bitmap and re-encoded as PNG, whatever its
            // original format.
            Glide.with(activity)
                .asBitmap()
                .load(lastUrl)
                .into(object: CustomTarget<Bitmap>(){
                    override fun onLoadCleared(placeholder: Drawable?) {
                    }

                    override fun onResourceReady(
                        resource: Bitmap,
                        transition: Transition<in Bitmap>?
                    ) {
                        saveBitmapFile(resource)
                    }

                })
        }
    }
}
