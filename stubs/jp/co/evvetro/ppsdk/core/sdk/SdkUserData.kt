// Stand-in for the push/geo SDK's user data (missing; the one object SdkContext hands out as
// userData and userDataManager): user segments, log link id, push member id and the device token,
// kept in the SDK's preferences. PPSDKManager checks the values before they get here.
package jp.co.evvetro.ppsdk.core.sdk

import org.json.JSONObject

class SdkUserData(private val prefs: SdkPreferences) {
    private companion object {
        const val KEY_SEGMENTS = "pp3c_user_segments"
        const val KEY_LOG_LINK_ID = "pp3c_log_link_id"
        const val KEY_PUSH_MEMBER_ID = "pp3c_push_member_id"
        const val KEY_DEVICE_TOKEN = "pp3c_device_token"
    }

    private fun segments() = JSONObject(prefs.getString(KEY_SEGMENTS, null) ?: "{}")

    val userSegmentAll: HashMap<String, String>
        get() {
            val all = HashMap<String, String>()
            val json = segments()
            json.keys().forEach { all[it] = json.getString(it) }
            return all
        }

    fun getUserSegment(key: String): String? = segments().let { if (it.has(key)) it.getString(key) else null }

    /** A null value removes the key. */
    @Synchronized
    fun setUserSegment(key: String, value: String?) {
        val json = segments()
        if (value == null) json.remove(key) else json.put(key, value)
        prefs.putString(KEY_SEGMENTS, json.toString())
    }

    fun clearUserSegmentAll() = prefs.removeKey(KEY_SEGMENTS)

    var logLinkId: String?
        get() = prefs.getString(KEY_LOG_LINK_ID, null)
        set(value) = prefs.putString(KEY_LOG_LINK_ID, value)

    var pushMemberId: String?
        get() = prefs.getString(KEY_PUSH_MEMBER_ID, null)
        set(value) = prefs.putString(KEY_PUSH_MEMBER_ID, value)

    val deviceToken: String?
        get() = prefs.getString(KEY_DEVICE_TOKEN, null)

    fun setDeviceToken(token: String?) = prefs.putString(KEY_DEVICE_TOKEN, token)
}
