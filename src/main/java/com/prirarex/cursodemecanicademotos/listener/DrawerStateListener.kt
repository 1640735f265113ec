/*
 * Lets MainFragment check the drawer and pass back presses to its activity.
 */
package com.prirarex.cursodemecanicademotos.listener

interface DrawerStateListener {

    val isDrawerOpen: Boolean

    fun onBackButtonPressed()
}
