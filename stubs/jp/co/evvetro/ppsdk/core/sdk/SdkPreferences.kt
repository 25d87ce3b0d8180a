// Stand-in for the push/geo SDK's preference store (missing; the one object SdkContext hands out as
// preferences, prefs and sharePreferenceAccessor): the SDK's own SharedPreferences file.
package jp.co.evvetro.ppsdk.core.sdk

import android.content.Context
import android.content.SharedPreferences

class SdkPreferences(private val sdk: SdkContext) {
    private val store: SharedPreferences
        get() = sdk.applicationContext.getSharedPreferences("ppsdk3_preferences", Context.MODE_PRIVATE)

    fun getBoolean(key: String, def: Boolean): Boolean = store.getBoolean(key, def)
    fun putBoolean(key: String, value: Boolean) = store.edit().putBoolean(key, value).apply()
    fun getString(key: String, def: String?): String? = store.getString(key, def)
    fun putString(key: String, value: String?) = store.edit().putString(key, value).apply()
    fun getLong(key: String, def: Long): Long = store.getLong(key, def)
    fun putLong(key: String, value: Long) = store.edit().putLong(key, value).apply()
    fun removeKey(key: String) = store.edit().remove(key).apply()
}
