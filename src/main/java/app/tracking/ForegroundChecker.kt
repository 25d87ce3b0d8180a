package app.tracking

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import org.json.JSONObject
import java.util.UUID

/**
 * 表示中（開始済み）のActivity数からアプリのフォアグラウンド状態を判定する。
 * Applicationに登録して使う。
 */
object ForegroundChecker : Application.ActivityLifecycleCallbacks {

    private var startedActivities = 0

    fun getAppState(context: Context): AppState =
        if (startedActivities > 0) AppState.FOREGROUND else AppState.BACKGROUND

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
            if (value != JSONObject.NULL) {
                profiles[key] = value
            }
        }
        return if (profiles.isEmpty()) null else profiles
    }

    override fun onActivityStarted(activity: Activity) {
        startedActivities++
    }

    override fun onActivityStopped(activity: Activity) {
        startedActivities--
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
