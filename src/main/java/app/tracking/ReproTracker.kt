/*
 * Wraps the Repro SDK: sets it up from app config, forwards push tokens, user ids and profiles,
 * tracks show, tap, completion and web search events, and handles Repro push payloads. Most calls
 * to Repro are preceded by a TrackingSettings.isReproDisabled check, which turns the call into a
 * log line instead. Shared companion state orders the calls: initRepro sets isSdkInitialized,
 * which sendGuid reads, and setUserId sets isUserIdSent, without which setUserProfiles sends
 * nothing. The track helpers each build a parameter map with fixed keys, merge caller entries over
 * it and pass it to Repro through trackEvent or trackSearch.
 */
package app.tracking

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.talvitia.sushipass.util.Setting
import io.repro.android.Repro
import io.repro.android.ReproReceiver
import io.repro.android.tracking.SearchProperties
import jp.co.quarotia.QuarotiaFlutterApplication
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

abstract class ReproTracker {
    companion object {
        val TAG = "ReproTracker"
        val SDK_TOKEN_KEY = "repro_sdk_token"
        private val API_TOKEN_KEY = "repro_api_token"
        val EVENT_KEY = "event"
        val CLASS_NAME_KEY = "className"
        val BUTTON_NAME_KEY = "buttonName"
        val URL_KEY = "url"
        val EVENT_NAME_KEY = "eventName"
        val SHOW_EVENT = "show"
        val TAP_EVENT = "tap"
        val COMPLETE_EVENT = "complete"
        /**
         * Holds the keys already seen by isNewReproKey; entries are only added and never removed,
         * so the list grows for the life of the process.
         */
        val receivedKeys: MutableList<String> = ArrayList()
        /**
         * Set by initRepro after its setup attempt, even when Repro is disabled, and left false if
         * setup throws before reaching it.
         */
        var isSdkInitialized = false
        /**
         * Becomes true only after Repro.setUserID returns without throwing; setUserProfiles
         * returns early while it is false.
         */
        var isUserIdSent = false

        fun hasReproKey(extras: Bundle?): Boolean {
            if (extras != null) {
                return extras.containsKey("repro")
            }
            return false
        }

        /**
         * Requires the intent to carry extras, because the !! throws otherwise. When rpr_body or
         * rpr_url is missing and ForegroundChecker reports that the app is not in the foreground,
         * the intent goes straight to a new ReproReceiver. In every case the push is then marked
         * received, and if a repro value exists it is tracked as opened.
         */
        fun handleForceReceive(context: Context, intent: Intent) {
            Log.d(TAG, "debug push repro force receive start " + intent)
            val extras = intent.getExtras()!!
            if (extras.get("rpr_body") == null || extras.get("rpr_url") == null) {
                Log.d(TAG, "repro force receive start")
                if (!ForegroundChecker.isForeground(context)) {
                    Log.d(TAG, "repro force receive start bg receive")
                    val proReceiver = ReproReceiver()
                    proReceiver.onReceive(context, intent)
                }
                Log.d(TAG, "repro force receive end")
            } else {
                Log.d(TAG, "repro no use repro receiver")
            }
            Repro.markPushNotificationReceived(context, extras)
            getReproKey(extras)?.run {
                Repro.trackNotificationOpened(this)
            }
        }

        fun getReproKey(extras: Bundle): String? {
            return extras.getString("repro", null)
        }

        /**
         * Errors from the settings check or the SDK are swallowed without a log, and isUserIdSent
         * then keeps its previous value.
         */
        fun setUserId(customerId: String) {
            try {
                if (TrackingSettings.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                } else {
                    Log.d(TAG, "@@@ send userid 2 repro")
                    Repro.setUserID(customerId)
                    isUserIdSent = true
                }
            } catch (e: Throwable) {
            }

        }

        fun sendGuid(guid: String) {
            try {
                if (isSdkInitialized) {
                    Log.d(TAG, "@@@ send guid:[" + guid + "] 2 Repro")
                    if (TrackingSettings.isReproDisabled()) {
                        Log.d(TAG, "@@@ repro is disabled!")
                    } else if (TrackingSettings.isReproDisabled()) {
                        Log.d(TAG, "@@@ repro is disabled!")
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "error occured", e)
            }


        }

        fun sendPushToken(token: String) {
            try {
                Log.d(TAG, "@@@ send token:[" + token + "] 2 Repro")
                if (TrackingSettings.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                } else {
                    Repro.setPushRegistrationID(token)
                }
            } catch (e: Throwable) {
                Log.e(TAG, "error occured", e)
            }


        }

        /**
         * Synchronized on the companion, so concurrent calls run one at a time; there is no
         * already-initialized check, so each call runs setup again.
         */
        @Synchronized
        fun initRepro(app: Application) {
            try {
                val sdkToken = QuarotiaFlutterApplication.getConfigValue(app, SDK_TOKEN_KEY)
                Log.d(TAG, "repro sdk id:***")
                if (TrackingSettings.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                } else {
                    Log.d(TAG, "repro set not debug log")
                    // Setup runs before enablePushNotification and before the stored token is
                    // sent, so the token goes to an SDK that has already been set up.
                    Repro.setup(app, sdkToken)
                    Repro.enablePushNotification()
                }
                // Any stored registration id is re-sent on each init; sendPushToken repeats the
                // disabled check itself, so this step runs even when Repro is disabled.
                val token = Setting.loadGCMRegId(app)
                if (token != null) {
                    sendPushToken(token)
                }
                isSdkInitialized = true
            } catch (e: Exception) {
                Log.e(TAG, "error occured...", e)
            }
        }

        /**
         * A bundle without a repro value counts as the empty key, so the first such bundle returns
         * true and every later one returns false. For example, keys A, A, B give true, false,
         * true.
         */
        fun isNewReproKey(extras: Bundle): Boolean {
            val key: String = extras.getString("repro", "")
            Log.d(TAG, "repro key:" + key)
            return if (receivedKeys.contains(key)) {
                Log.d(TAG, "repro key exists:" + key)
                false
            } else {
                receivedKeys.add(key)
                true
            }
        }

        /**
         * Caller entries are merged after the fixed keys, so an obj entry named className or event
         * replaces the built-in value; a null className is still put in the map.
         */
        fun trackShowEvent(viewName: String, className: String?, obj: Map<String, Any>?) {
            val paramMap = HashMap<String, Any?>()
            paramMap.put(CLASS_NAME_KEY, className)
            paramMap.put(EVENT_KEY, SHOW_EVENT)
            if (obj != null && !obj.isEmpty()) {
                for (key in obj.keys) {
                    paramMap.put(key, obj.get(key))
                }
            }
            Log.d(TAG, "track event on show:" + viewName)
            trackEvent(viewName, paramMap)
        }

        /**
         * Builds the same map as trackShowEvent plus buttonName, with event set to tap; obj
         * entries can overwrite any of the three keys.
         */
        fun trackTapEvent(
            viewName: String,
            className: String?,
            tapBtn: String,
            obj: Map<String, Any>?
        ) {
            val paramMap = HashMap<String, Any?>()
            paramMap.put(CLASS_NAME_KEY, className)
            paramMap.put(EVENT_KEY, TAP_EVENT)
            paramMap.put(BUTTON_NAME_KEY, tapBtn)
            if (obj != null && !obj.isEmpty()) {
                for (key in obj.keys) {
                    paramMap.put(key, obj.get(key))
                }
            }
            Log.d(TAG, "track event on :" + viewName + ", tap:" + tapBtn)
            trackEvent(viewName, paramMap)
        }

        /**
         * Adds eventName and sets event to complete; as in the other helpers, obj entries are
         * applied last and take precedence.
         */
        fun trackCompletedEvent(
            viewName: String,
            className: String?,
            eventName: String,
            obj: Map<String, Any>?
        ) {
            val paramMap = HashMap<String, Any?>()
            paramMap.put(CLASS_NAME_KEY, className)
            paramMap.put(EVENT_KEY, COMPLETE_EVENT)
            paramMap.put(EVENT_NAME_KEY, eventName)
            if (obj != null && !obj.isEmpty()) {
                for (key in obj.keys) {
                    paramMap.put(key, obj.get(key))
                }
            }
            Log.d(TAG, "track event on :" + viewName + ", completed event:" + eventName)
            trackEvent(viewName, paramMap)
        }

        fun trackWebSearchEvent(
            viewName: String,
            className: String?,
            pageUrl: String,
            keyword: String,
            obj: Map<String, Any>?
        ) {
            val paramMap = HashMap<String, Any?>()
            // The map is new here, so both checks pass, and url and className are always set
            // before the obj entries, which may overwrite them.
            if (!paramMap.containsKey(URL_KEY)) {
                paramMap.put(URL_KEY, pageUrl)
            }
            if (!paramMap.containsKey(CLASS_NAME_KEY)) {
                paramMap.put(CLASS_NAME_KEY, className)
            }
            if (obj != null && !obj.isEmpty()) {
                for (key in obj.keys) {
                    paramMap.put(key, obj.get(key))
                }
            }
            // viewName becomes the content id and keyword the search string, with the merged map
            // as extras; unlike the other helpers, this goes to trackSearch rather than
            // trackEvent.
            val property = SearchProperties()
            property.setContentId(viewName)
            property.setSearchString(keyword)
            property.setExtras(paramMap)
            Log.d(
                TAG,
                "track webview search event:[" + viewName + "],url:" + pageUrl + ",keyword:" + keyword
            )
            if (TrackingSettings.isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled!")
            } else {
                Repro.trackSearch(property)
            }
        }

        /**
         * A null map is sent as an empty HashMap, so Repro.track always receives a map when Repro
         * is enabled.
         */
        fun trackEvent(viewName: String, obj: Map<String, Any?>?) {
            if (obj == null) {
                if (TrackingSettings.isReproDisabled()) {
                    Log.d(TAG, "@@@ repro is disabled!")
                    return
                }
                Repro.track(viewName, HashMap())

            } else if (TrackingSettings.isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled!")
            } else {
                Repro.track(viewName, obj)
            }
        }

        fun setUserProfiles(profiles: Map<String, Any>) {
            Log.d(TAG, "@@@ repro user profile set")
            if (TrackingSettings.isReproDisabled()) {
                Log.d(TAG, "@@@ repro is disabled")
                return
            }
            if (!isUserIdSent) {
                Log.d(TAG, "@@@ not send userid to repro.")
                return
            }
            // Branch order matters: a Boolean is sent as the string "true" or "false" even under a
            // date key, the date keys go out as date profiles, and anything else is sent via
            // toString, so a null value becomes the string "null".
            for (key in profiles.keys) {
                Log.d(
                    TAG,
                    "@@@ repro user profile [" + key + "]:[" + profiles.get(key) + "]"
                )
                when {
                    profiles.get(key) is Boolean -> {
                        if (profiles.get(key) as Boolean) {
                            Repro.setStringUserProfile(key, "true")
                        } else {
                            Repro.setStringUserProfile(key, "false")
                        }
                    }

                    key == "最終受付完了日" || key == "最終予約完了日" -> {
                        // value is expected as "yyyy-MM-dd"
                        val dateParts = profiles.get(key).toString().split("-")
                        val day: Int
                        if (dateParts.size == 3) {
                            val year: Int = dateParts.get(0).toInt()
                            val monthOfYear: Int = dateParts.get(1).toInt() - 1
                            day = dateParts.get(2).toInt()
                            // The time of day is cleared so only the date remains.
                            val calendar: Calendar = Calendar.getInstance()
                            // Calendar.getInstance uses the default time zone, so the resulting
                            // date is midnight in the device's local time.
                            calendar.set(Calendar.YEAR, year)
                            calendar.set(Calendar.MONTH, monthOfYear)
                            calendar.set(Calendar.DAY_OF_MONTH, day)
                            calendar.set(Calendar.HOUR_OF_DAY, 0)
                            calendar.set(Calendar.MINUTE, 0)
                            calendar.set(Calendar.SECOND, 0)
                            calendar.set(Calendar.MILLISECOND, 0)
                            Repro.setDateUserProfile(key, calendar.getTime())
                        }
                    }

                    else -> {
                        Repro.setStringUserProfile(
                            key,
                            profiles.get(key).toString()
                        )
                    }
                }
            }
        }
    }
}
