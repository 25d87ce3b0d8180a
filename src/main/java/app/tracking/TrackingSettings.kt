/*
 * Decides from the app's config values which tracking SDKs are on, and forwards the user ID and
 * profiles to ReproTracker.
 */
package app.tracking

import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * 計測の設定：設定値（キー）の無い計測SDKは無効。ユーザーID・プロファイルを計測SDKへ渡す。
 */
object TrackingSettings {

    private fun hasConfig(key: String): Boolean {
        // Before the application instance exists, every config counts as missing, so both SDKs
        // read as disabled.
        val app = QuarotiaFlutterApplication.getInstance() ?: return false
        return QuarotiaFlutterApplication.getConfigValue(app, key).isNotEmpty()
    }

    fun isReproDisabled(): Boolean = !hasConfig(ReproTracker.SDK_TOKEN_KEY)

    fun isSfmcDisabled(): Boolean = !hasConfig(SfmcTracker.APP_ID_KEY)

    fun setUserProfiles(profiles: Map<String, Any>) {
        ReproTracker.setUserProfiles(profiles)
    }

    fun setCustomerIdAndProfiles(customerId: String, profiles: Map<String, Any>?) {
        ReproTracker.setUserId(customerId)
        // A null profile map sets only the user ID.
        if (profiles != null) {
            setUserProfiles(profiles)
        }
    }
}
