/*
 * Tells the hosting activity each URL the fragment is about to show.
 */
package com.prirarex.cursodemecanicademotos.listener

interface LoadUrlListener {

    fun onLoadUrl(url: String)
}
