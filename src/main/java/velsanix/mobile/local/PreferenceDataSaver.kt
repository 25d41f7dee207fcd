package velsanix.mobile.local

import android.content.Context
import android.content.SharedPreferences

/**
 * Reads and writes single values in the app's private shared preferences file
 * ([AppPrefs.SHARED_PREFS_NAME]). Writes are applied asynchronously; a read right after a write
 * already sees the new value.
 */
open class PreferenceDataSaver(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(AppPrefs.SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    open fun getInt(key: String, defVal: Int): Int = prefs.getInt(key, defVal)

    open fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    open fun getBool(key: String, defVal: Boolean): Boolean = prefs.getBoolean(key, defVal)

    open fun putBool(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    open fun getString(key: String, defVal: String?): String? = prefs.getString(key, defVal)

    /**
     * A null value removes the key, so the next read returns the default.
     */
    open fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
