/*
 * Hosts the Flutter UI and forwards Android-side events to Dart through the method channel that
 * FlutterPluginHost keeps for this activity. On create, it records the current screen brightness
 * and attaches itself to the application. It also makes sure a persisted GUID exists, then reports
 * a stored or newly fetched FCM token to ReproTracker. Deep link and server push payloads are read
 * from the intent extras and compared with the last value handed out, so each payload is returned
 * only once. Location tracking follows the lifecycle: it starts on resume, stops on pause and
 * restarts after a location permission is granted. Permission results go to PPSDK first, then to
 * either the location flow or AI beacon monitoring.
 */
package jp.co.quarotia.activity

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.core.view.WindowCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.talvitia.sushipass.util.Setting
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant
import app.bridge.logic.PermissionListener
import java.util.concurrent.locks.ReentrantLock
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.evvetro.ppsdk.core.PPSDKManager
import jp.co.quarotia.QuarotiaFlutterApplication
import j7.DeepLinkKeys
import app.zennetia.ZenneTiaPlugin
import domain.AuthStatusManager
import o7.FlutterPluginHost
import push.PushType
import push.BaseServerPushHandler
import app.tracking.ForegroundChecker
import app.tracking.ReproTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * メインアクティビティ<br>
 *
 * 当activityではFlutterViewを乗せるためのカスタムActivityでもある
 * 仕様：
 *  1) 回転：configuration変更をFlutterに通知
 *
 */
class MainActivity : FlutterActivity() {


    companion object {
        val TAG = MainActivity::class.java.simpleName

        /**
         * Stored in the companion so it is shared across activity instances; the location branch
         * of onRequestPermissionsResult clears it after one delivery, which makes it one-shot.
         */
        private var permissionListener: PermissionListener? = null
        fun setPermissionListener(listener: PermissionListener?) {
            permissionListener = listener
        }
    }

    /**
     * Brightness to restore when adjustBrightness(false) runs; initializeActivity seeds it from
     * the window, and 0.0f makes the restore a no-op.
     */
    private var savedBrightness: Float = 0.0f

    private var guidCache: String = ""
    private val lock = ReentrantLock()

    /**
     * Snapshot of the extras from cacheExtras, or taken lazily from the intent; once set,
     * extractServerPushPayload reads it instead of the current intent.
     */
    private var cachedExtras: Bundle? = null
    /**
     * Handler id of the last server push returned, so a payload with the same id is reported only
     * once.
     */
    private var lastServerPushId: String = ""
    /**
     * Params value of the last deep link returned, used the same way to drop repeats.
     */
    private var lastDeepLinkParams: String = ""
    /**
     * Last failure from the FCM token fetch; it is only recorded here.
     */
    private var tokenError: Throwable? = null


    /**
     * Example: at current 0.4, calling up saves 0.4 and sets 1.0. Calling down then sees current
     * 1.0, which is not below 1.0, so the saved value stays 0.4 and is restored.
     */
    fun adjustBrightness(brightnessUp: Boolean) {
        val params = window.attributes
        val current = params.screenBrightness

        if (brightnessUp) {
            // Returning here when already at max keeps a second "up" call from overwriting the
            // saved value with 1.0.
            if (current >= 1.0f) return
            savedBrightness = current
        } else {
            // When the brightness changed elsewhere since the last save (and is not max), that
            // value becomes the one to restore.
            if (current != savedBrightness && current < 1.0f) {
                savedBrightness = current
            }
            if (savedBrightness == 0.0f) return
        }

        // 輝度アップ時は最大輝度、それ以外は保存した輝度に戻す
        val target = if (brightnessUp) 1.0f else savedBrightness
        params.screenBrightness = target
        // The attributes must be assigned back to the window before the new brightness takes
        // effect.
        window.attributes = params
        Log.d(TAG, "@@@ <<< 輝度設定:$target")
    }

    /**
     * cache extras from bundle
     */
    fun cacheExtras(bundle: Bundle) {
        try {
            // Bundle.deepCopy exists from API 26; older versions fall back to clone, which copies
            // only the top level. A failure leaves cachedExtras as it was.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                cachedExtras = bundle.deepCopy()
            } else {
                cachedExtras = bundle.clone() as Bundle
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
    }

    /**
     * extract deep link params by intent
     */
    fun extractDeepLink(): String? {
        // Reads getIntent(), which onNewIntent replaces first, so a deep link arriving while
        // running is seen here.
        if (intent.extras == null) {
            Log.d(TAG, "@@@ DEEPLINK intent.extras is null")
            return null
        }

        if (intent.extras!!.get(DeepLinkKeys.deepLinkKey) == null) {
            Log.d(TAG, "@@@ DEEPLINK 引継ぎパラメータなし")
            Log.d(TAG, "@@@ DEEPLINK bundle中身:${intent.extras}")
            return null
        }

        Log.d(TAG, "@@@ DEEPLINK 引継ぎパラメータ検知:${intent.extras!!.get(DeepLinkKeys.deepLinkKey)}")
        // Any parse failure below, including a missing or non-string value, is logged and gives
        // null.
        val message = intent.extras!!.getString(DeepLinkKeys.deepLinkKey)
        try {
            val json = JSONObject(message)
            val key = DeepLinkKeys.paramsKey
            if (json.has(key)) {
                val params = json.getString(key)
                // Returns the whole raw message, not just params, and only when params differs
                // from the previous call. Example: two intents with the same params string give
                // the message once, then null.
                if (lastDeepLinkParams != params) {
                    lastDeepLinkParams = params
                    return message
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }

        return null
    }


    /**
     * extract server push msg
     */
    fun extractServerPushPayload(): JSONObject? {
        // Returns the parsed push JSON once per handler id; a missing key, empty data, a repeated
        // id or any exception gives null.
        try {
            if (cachedExtras == null) {
                if (intent.extras != null) {
                    Log.d(TAG, "@@@ intent からextraを設定")
                    // Takes the intent extras only while nothing is cached, so later intents do
                    // not replace an earlier snapshot here.
                    cachedExtras = intent.extras
                }
            }
            if (cachedExtras != null) {
                Log.d(TAG, "@@@ 起動Intentより、extras検知")
                if (!cachedExtras!!.containsKey(BaseServerPushHandler.receivedPushDataKey)) {
                    Log.d(TAG, "@@@ no data found ServerPushHandlerData on extras")
                    return null
                }
                Log.d(TAG, "@@@ intentにサーバーPUSH引き継ぎパラメータが存在")
                // An empty default means a present but non-string value skips parsing and falls
                // through to null.
                val dataStr = cachedExtras!!.getString(BaseServerPushHandler.receivedPushDataKey, "")
                if (dataStr != "") {
                    val dataObj = JSONObject(dataStr)
                    // Throws JSONException if the handler id is absent; the catch below turns that
                    // into null.
                    val handlerId = dataObj.getString(BaseServerPushHandler.handlerIdKey)
                    Log.d(
                        TAG, "@@@ activity cached srv-p-handlerId:[$lastServerPushId], detected:[$handlerId]"
                    )
                    if (lastServerPushId != handlerId) {
                        Log.d(TAG, "@@@ detect new ServerPushHandlerData:$dataObj")
                        lastServerPushId = handlerId
                        return dataObj
                    } else {
                        Log.d(TAG, "@@@ already used ServerPushHandlerData:[$handlerId]")
                        return null
                    }
                }
            } else {
                Log.d(TAG, "@@@ intent or extras is null")
                if (intent != null) {
                    Log.d(TAG, "@@@ extras is null!!!!!")
                }
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
        }
        return null
    }

    fun dispatchDeepLink(jsonStr: String) {
        Log.d(TAG, "@@@ Activityまで到達: msg:$jsonStr")
        Log.d(TAG, "@@@ deeplink debug kotlin 5")
        // Posted to the main thread because Flutter method channels must be invoked on the
        // platform thread; a null channel makes the call a no-op.
        GlobalScope.launch(Dispatchers.Main) {
            Log.d(TAG, "@@@ deeplink debug kotlin 6")
            val args = LinkedHashMap<String, String>()
            args["params"] = jsonStr
            Log.d(TAG, "@@@ deeplink debug kotlin 7 [$jsonStr]")
            FlutterPluginHost.get(this@MainActivity).methodChannel?.invokeMethod(
                    "handleDeepLink", args
            )
            Log.d(
                    TAG, "@@@ deeplink debug kotlin 8 " + "[$FlutterPluginHost]:[${this@MainActivity}]:" + "[${FlutterPluginHost.get(this@MainActivity)}]"
            )
        }
    }

    fun dispatchServerPush(pushType: PushType, msg: String, params: JSONObject?) {
        Log.d(TAG, "@@@ Activityまで到達:type:${pushType.key}, msg:$msg")
        GlobalScope.launch(Dispatchers.Main) {
            val args = LinkedHashMap<String, String>()
            args["pushType"] = pushType.key
            args["message"] = msg
            // When params is null, Kotlin's toString gives the text "null" rather than leaving the
            // entry out.
            args["params"] = params.toString()
            FlutterPluginHost.get(this@MainActivity).methodChannel?.invokeMethod( "handleServerPush", args )
        }
    }


    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Generated plugins are registered first, and the engine is handed to FlutterPluginHost
        // only after ZenneTiaPlugin is added.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        // The engine is handed to FlutterPluginHost only after all plugins, including
        // ZenneTiaPlugin, are registered.
        flutterEngine.plugins.add(ZenneTiaPlugin())
        FlutterPluginHost.get(this).attachEngine(flutterEngine)
    }

    /**
     * 画面回転処理
     *  画面回転か端末切り替わったタイミングで、flutterへ通知
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "[[[ detect Configure Changed ]]]")
        // Sends no arguments; Dart is told only that the configuration changed.
        FlutterPluginHost.get(this).methodChannel?.invokeMethod( "onConfigurationChanged", null )
    }

    /**
     * 起動中に届いたIntent：ディープリンクがあればflutterへ通知
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent must be set before extractDeepLink runs, since that method reads
        // getIntent().
        setIntent(intent)
        extractDeepLink()?.let { dispatchDeepLink(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initializeActivity(savedInstanceState)
        // Lets content draw behind the system bars; the PersistableBundle overload below does not
        // do this.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        initializeActivity(savedInstanceState)
    }


    private fun initializeActivity(savedInstanceState: Bundle?) {

        // Seeds savedBrightness so a later "down" call restores the brightness the window had at
        // start.
        val currentBrightness = window.attributes.screenBrightness
        savedBrightness = currentBrightness
        Log.d(TAG, "@@@ brightness:$currentBrightness")

        if (application is QuarotiaFlutterApplication) {
            Log.d(TAG, "@@@ application is FlutterApplication ....")
            (application as QuarotiaFlutterApplication).attachActivity(this)
        } else {
            Log.e(TAG, "@@@ no application ....")
        }
        // The GUID is generated once and persisted, so later launches reuse the stored value.
        var guid = Setting.loadGuid(applicationContext)
        if (guid == null) {
            Log.d(TAG, "@@@ guid is null, create guid")
            guid = ForegroundChecker.generateGuid()
            Setting.saveGuid(applicationContext, guid!!)
            Log.d(TAG, "@@@ new guid saved:$guid")
        }

        Log.d(TAG, "@@@ app guid:[$guid]")
        // Runs on every create; a stored token skips Firebase entirely.
        fetchFcmToken(guid!!)

        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START ACTIVITY")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        // Logs only: it dumps every extra so the launch payload is visible.
        if (intent != null ) {
            if ( intent.extras != null ) {
                for (key in intent.extras!!.keySet()) {
                    Log.d(TAG, "@@@ extras $key:${intent.extras!![key]}")
                }
                if (intent.extras!!.isEmpty) {
                    Log.d(TAG, "@@@ extras is empty")
                }
            } else {
                Log.d(TAG, "@@@ extras is null")
            }
        } else {
            Log.d(TAG, "@@@ intent is null")
        }
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START ACTIVITY DONE")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.d(TAG, "start onRequestPermissionsResult:[$requestCode]")
        // Every permission result reaches PPSDK first, whichever branch follows.
        PPSDKManager.sharedManager(this).onRequestPermissionsResult(this, requestCode, arrayOf(*permissions), grantResults)

        // The location branch is chosen only when AuthStatusManager claims this request code;
        // otherwise the result is checked for AI beacon permissions.
        if (AuthStatusManager.handlePermissionResult(requestCode)) {
            Log.d(TAG, "handle permission requst result")
            if (permissionListener != null) {
                val listener = permissionListener!!
                if (listener != null) {
                    Log.d(TAG, "flutterに権限設定結果を返す")
                    GlobalScope.launch(Dispatchers.Main) {
                        // Any single granted entry counts. The 500 ms wait after restarting the
                        // location manager runs before the listener is notified.
                        if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                            Log.d(TAG, "LocationManagerを再START")
                            AuthStatusManager.locationManager.restart()
                            delay(500L)
                            Log.d(TAG, "LocationManager再STARTwait end")
                        }
                        Log.d(TAG, "設定結果をFlutterへ通知")
                        listener.onPermissionResult(grantResults)
                        // Clearing the listener afterwards makes it one-shot, so a later result
                        // without a new listener takes the else branch.
                        setPermissionListener( null)
                    }
                }
            } else {
                Log.d(TAG, "位置情報権限設定ロジックのインスタンスがnull")
                // With no listener, a grant still restarts location updates, but nothing is
                // reported to Flutter.
                GlobalScope.launch(Dispatchers.Main) {
                    if (grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
                        Log.d(TAG, "LocationManagerを再START")
                        AuthStatusManager.locationManager.restart()
                        Log.d(TAG, "LocationManager再STARTwait end")
                    }
                }
            }
        } else if (AIBeaconManager.checkPermissionsGranted(0, permissions, grantResults)) {
            // AiBeaconの権限が付与された場合
            try {
                // Starts monitoring directly when the AI beacon permission check passes; errors
                // are only logged.
                AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
                Log.d(TAG, "<<< started AIBeacon#startAiBeaconMonitoring()")
            } catch (t: Throwable) {
                Log.e(TAG, "error occured,", t)
            }
        }

        Log.d(TAG, "end onRequestPermissionsResult:[$requestCode]")
    }

    /**
     * Activityの再開処理
     */
    override fun onResume() {
        super.onResume()

        // 位置測位再開
        AuthStatusManager.locationManager.start()

        // 再開時のIntentExtra確認
        Log.d(TAG, "@@@ ---------------")
        // Logs only: it repeats the extras dump from create, here on every resume.
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START rsume")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        if (intent != null ) {
            if ( intent.extras != null ) {
                for (key in intent.extras!!.keySet()) {
                    Log.d(TAG, "@@@ extras $key:${intent.extras!![key]}")
                }
                if (intent.extras!!.isEmpty) {
                    Log.d(TAG, "@@@ extras is empty")
                }
            } else {
                Log.d(TAG, "@@@ extras is null")
            }
        } else {
            Log.d(TAG, "@@@ intent is null")
        }
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ START rsume DONE")
        Log.d(TAG, "@@@ ---------------")
        Log.d(TAG, "@@@ ---------------")
    }

    /**
     * #onPause
     *  GPSの位置測位機能停止
     */
    override fun onPause() {
        super.onPause()
        // Pairs with the start in onResume so location updates run only while the activity is in
        // the foreground.
        AuthStatusManager.locationManager.stop()
    }


    /**
     * FCM Tokenを取得
     */
    private fun fetchFcmToken(guid: String) {
        // A token already saved by handleFcmToken is reported to ReproTracker right away without a
        // Firebase call.
        try {
            val application = applicationContext
            val fcmToken = Setting.loadGCMRegId(application)
            if ( fcmToken == null ) {
                // The listeners run later, after initializeActivity has returned; success goes to
                // handleFcmToken and failure to onTokenFailure.
                val instanceId = FirebaseInstanceId.getInstance()
                instanceId.instanceId
                    .addOnSuccessListener { result -> handleFcmToken(application, guid, result) }
                    .addOnFailureListener { e -> onTokenFailure(e)
                    }
            } else {
                ReproTracker.sendPushToken(fcmToken)
                ReproTracker.sendGuid(guid)
            }
        } catch (t: Throwable) {
            Log.e(TAG, "error occured", t)
            // A synchronous failure is stored the same way as an asynchronous one.
            tokenError = t
        }
    }
    /**
     * Saves the token first so later launches skip the Firebase fetch, then reports the token and
     * GUID.
     */
    private fun handleFcmToken(context: Context, guid: String, result: InstanceIdResult) {
        val token = result.getToken()
        Log.d(MainActivity.TAG, "@@@ initRepro FCMトークン取得：$token")
        Setting.saveGCMRegId(context, token)
        ReproTracker.sendPushToken(token)
        ReproTracker.sendGuid(guid)
        // アプリケーション初期化後ならば、flutterへ通知
        if (application is QuarotiaFlutterApplication) {
            // Before initialization the token is not sent to Flutter from here; it is only saved
            // and reported to ReproTracker.
            if ((application as QuarotiaFlutterApplication).isAppInitialized()) {
                Log.d(TAG, ">>> アプリケーション初期化後なのでtokenをflutterへ通知")
                FlutterPluginHost.get(this).onFcmToken(token)
            } else {
                Log.d(TAG, ">>> アプリケーション初期化前なのでtokenをflutterへ通知しない")
            }
        }
    }
    private fun onTokenFailure(e: Exception) {
        Log.e(TAG, "token 取得失敗", e)
        // Only logged and stored; no retry happens here.
        tokenError = e
    }

    fun startBeaconMonitoring() {
        Log.d(TAG, "<<< startAiBeaconMonitoring ${QuarotiaFlutterApplication.aiBeaconEnabled}")
        // When the application flag is off, returns before touching AIBeaconManager.
        if (!QuarotiaFlutterApplication.aiBeaconEnabled) {
            // AIBEACON機能無効時
            Log.d(TAG, "<<< not enebled AIBEACON...")
            return
        }
        // Started on the main thread; a failure is logged and does not reach the caller.
        GlobalScope.launch(Dispatchers.Main) {
            try {
                AIBeaconManager.sharedInstance().startAiBeaconMonitoring()
            } catch (t: Throwable) {
                Log.e(TAG, "error occured,", t)
            }
        }
    }
}
