/*
 * Lazily created singleton that sends analytics events, each carrying one string value under the
 * item-name parameter.
 */
package app.common

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * Firebase Analyticsへのイベント送信
 */
class FirebaseLogger private constructor(private val analytics: FirebaseAnalytics) {

    companion object {
        private var instance: FirebaseLogger? = null

        /**
         * Synchronized so that concurrent first calls create only one instance. It throws if the
         * application instance is not set yet.
         */
        @Synchronized
        fun getInstance(): FirebaseLogger {
            if (instance == null) {
                instance = FirebaseLogger(FirebaseAnalytics.getInstance(QuarotiaFlutterApplication.getInstance()!!))
            }
            return instance!!
        }
    }

    fun logEvent(name: String, value: String) {
        val params = Bundle()
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, value)
        analytics.logEvent(name, params)
    }
}
