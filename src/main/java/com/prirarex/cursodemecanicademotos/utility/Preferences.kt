/*
 * Reads and writes the rate-prompt counter in the default shared preferences, under a key taken
 * from string resources. It reads 0 until first set, and the tests show -1 stored once the prompt
 * is accepted.
 */
package com.prirarex.cursodemecanicademotos.utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.prirarex.cursodemecanicademotos.R

class Preferences(context: Context) {

    private val mContext: Context = context.applicationContext
    private val mSharedPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext)

    fun getRateCounter(): Int {
        return mSharedPreferences.getInt(mContext.getString(R.string.prefs_key_rate_counter), 0)
    }

    fun setRateCounter(rateCounter: Int) {
        mSharedPreferences.edit()
                .putInt(mContext.getString(R.string.prefs_key_rate_counter), rateCounter)
                .apply()
    }
}
