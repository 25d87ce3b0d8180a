/*
 * On creation, the application stores itself as the process-wide instance, sets up the tracking
 * and SDK objects, and registers ForegroundChecker for activity callbacks. The beacon manager
 * starts only when the aibeacon_enabled string resource reads true. The started flag and the
 * helpers are static, while the attached MainActivity and the initialised flag belong to the
 * instance.
 */
package jp.co.quarotia

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import android.util.Log
import app.tracking.ForegroundChecker
import app.tracking.ReproTracker
import com.talvitia.sushipass.cloud.QuarotiaTracker
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import java.lang.ref.WeakReference

/**
 * アプリケーションクラス<br>
 * 表示中のMainActivity、初期化済みフラグ、設定値（res/values/config.xml）とマニフェストのmeta-dataを保持する。
 */
class QuarotiaFlutterApplication : Application(), AIBeaconManager.Listener {

    companion object {
        private const val TAG = "QuarotiaFlutterApp"
        private const val AIBEACON_ENABLED_KEY = "aibeacon_enabled"

        /**
         * This is null until onCreate runs.
         */
        private var instance: QuarotiaFlutterApplication? = null

        /** 「App起動済」フラグ（StartAppLogicの初期化完了で立つ） */
        var started = false
            private set

        /** AIBeacon機能の有効/無効（設定値 aibeacon_enabled） */
        var aiBeaconEnabled = false

        fun getInstance(): QuarotiaFlutterApplication? = instance

        /**
         * 設定値を取得する。設定はres/values/config.xmlの同名の文字列リソース、無ければ空文字。
         */
        fun getConfigValue(app: Application, key: String): String {
            val id = app.resources.getIdentifier(key, "string", app.packageName)
            // getIdentifier returns 0 for a missing resource, which gives the empty string, so a
            // missing flag reads as off.
            return if (id == 0) "" else app.getString(id)
        }

        /**
         * マニフェストのapplication直下のmeta-dataを文字列で取得する。無ければ空文字。
         */
        fun getMetaDataString(ctx: Context, key: String): String {
            val info = ctx.packageManager.getApplicationInfo(ctx.packageName, PackageManager.GET_META_DATA)
            // A meta-data value of any type is turned into text with toString(); a missing bundle
            // or key gives the empty string.
            return info.metaData?.get(key)?.toString() ?: ""
        }

        /**
         * 起動時の情報（GUIDと最後に受信したPUSH）
         */
        fun getStartJson(ctx: Context, lastPush: Any?): JSONObject {
            val json = JSONObject()
            json.put("guid", com.talvitia.sushipass.util.Setting.loadGuid(ctx) ?: "")
            // JSONObject.NULL keeps the key present, rather than dropping it, when no push has
            // been received.
            json.put("lastReceivedPush", lastPush?.toString() ?: JSONObject.NULL)
            return json
        }

        fun markStarted(ctx: Context) {
            Log.d(TAG, "@@@ app started:${ctx.packageName}")
            // Nothing here resets the flag, so it stays true for the life of the process.
            started = true
        }
    }

    /**
     * A weak reference, so a destroyed MainActivity is not kept alive; currentMainActivity() then
     * returns null.
     */
    private var mainActivity = WeakReference<MainActivity>(null)
    private var appInitialized = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        ReproTracker.initRepro(this)
        PPSDKManager.init(this)
        // ネイティブ発券アプリ（com.talvitia.sushipass）の画面計測
        QuarotiaTracker.initialize(this)
        // String.toBoolean() is true only for "true" in any letter case, so a missing or different
        // value leaves the beacon SDK off.
        aiBeaconEnabled = getConfigValue(this, AIBEACON_ENABLED_KEY).toBoolean()
        if (aiBeaconEnabled) {
            AIBeaconManager.sharedInstance().init(this)
        }
        registerActivityLifecycleCallbacks(ForegroundChecker)
    }

    fun attachActivity(activity: MainActivity) {
        mainActivity = WeakReference(activity)
    }

    fun currentMainActivity(): MainActivity? = mainActivity.get()

    fun isAppInitialized(): Boolean = appInitialized

    fun setAppInitialized(initialized: Boolean) {
        appInitialized = initialized
    }

    /**
     * アプリ終了：表示中の画面を閉じてプロセスを終了する
     */
    fun kill(reason: Any?) {
        Log.d(TAG, "@@@ kill app:$reason")
        // The task is finished and removed first, which clears it from recents. With no live
        // activity, the process is still killed.
        currentMainActivity()?.finishAndRemoveTask()
        Process.killProcess(Process.myPid())
    }
}
