/*
 * Wraps one private SharedPreferences file opened through the application context. Every
 * construction overwrites the static instance with itself, so instance and getInstance give the
 * most recently made PrefManager.
 */
package vn.velneno.omicall.omisdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The SDK's preferences; the first PrefManager made becomes the shared instance.
 */
class PrefManager(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("omicall_sdk", Context.MODE_PRIVATE)

    init {
        instance = this
    }

    fun pref(): SharedPreferences = preferences

    /**
     * Each call returns a fresh Editor, and its changes reach the file only after apply or commit.
     */
    fun editor(): SharedPreferences.Editor = preferences.edit()

    companion object {
        @JvmField
        var instance: PrefManager? = null

        fun getInstance(): PrefManager? = instance
    }
}
