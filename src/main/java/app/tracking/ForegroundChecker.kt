/*
 * Tells whether the app is in the foreground by tracking which activities are started, and also
 * provides GUID and profile helpers for tracking. Once the object is registered as lifecycle
 * callbacks, start and stop events add activities to and remove them from a weakly keyed set.
 * getAppState reports foreground when any activity still in the set belongs to the given context's
 * application.
 */
package app.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import org.json.JSONObject
import java.util.Collections
import java.util.UUID
import java.util.WeakHashMap

/**
 * 表示中（開始済み）のActivityの有無からアプリのフォアグラウンド状態を判定する。
 * Applicationに登録して使う。
 */
object ForegroundChecker : Application.ActivityLifecycleCallbacks {

    /**
     * Weak keys let an activity that is no longer referenced drop out of the set even without a
     * stop event.
     */
    private val startedActivities = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())

    fun getAppState(context: Context): AppState =
        if (startedActivities.any { it.application === context.applicationContext }) AppState.FOREGROUND else AppState.BACKGROUND

    fun isForeground(context: Context): Boolean = getAppState(context) == AppState.FOREGROUND

    fun generateGuid(): String = UUID.randomUUID().toString()

    /**
     * ユーザープロファイル（JSON）を計測用のMapにする。値がJSONでない項目（null）は除く。
     * 項目が無ければnull。
     */
    fun parseProfiles(json: JSONObject): Map<String, Any>? {
        val profiles = HashMap<String, Any>()
        for (key in json.keys()) {
            val value = json.get(key)
            // JSON nulls are dropped, so {"a":1,"b":null} gives {a=1}, and an object that holds
            // only nulls gives null.
            if (value != JSONObject.NULL) {
                profiles[key] = value
            }
        }
        return if (profiles.isEmpty()) null else profiles
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities.add(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities.remove(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
