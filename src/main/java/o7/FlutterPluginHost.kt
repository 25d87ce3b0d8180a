/*
 * Connects Dart code to native logic over one bridge MethodChannel per Activity, with hosts cached
 * per Activity in a WeakHashMap. attachEngine must run before Dart calls can arrive or onFcmToken
 * can send anything. Each Dart call is routed by method name to a logic object from
 * DefaultNativeLogicFactory, and a JSON result goes back to Dart as a string.
 */
package o7

import android.app.Activity
import android.util.Log
import app.bridge.base.AsyncLogic
import app.bridge.base.JsonLogic
import app.bridge.logic.DefaultNativeLogicFactory
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * Flutter(Dart)とネイティブの橋渡し：Activity毎にブリッジのMethodChannelを持つ
 */
class FlutterPluginHost private constructor(private val activity: Activity) : MethodChannel.MethodCallHandler {

    companion object {
        private const val TAG = "FlutterPluginHost"
        /** ブリッジのチャネル名 */
        const val CHANNEL_NAME = "jp.co.quarotia/native_bridge"

        private val hosts = WeakHashMap<Activity, FlutterPluginHost>()

        /**
         * Synchronized so that concurrent calls for the same Activity create only one host.
         */
        @Synchronized
        fun get(activity: Activity): FlutterPluginHost =
            hosts.getOrPut(activity) { FlutterPluginHost(activity) }
    }

    /**
     * Null until attachEngine runs, so a token passed to onFcmToken before then is dropped without
     * error.
     */
    var methodChannel: MethodChannel? = null
        private set

    fun attachEngine(engine: FlutterEngine) {
        // Each attach makes a new channel and replaces the previous one, so the host follows the
        // latest engine.
        val channel = MethodChannel(engine.dartExecutor.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler(this)
        methodChannel = channel
        Log.d(TAG, "bridge channel attached:$CHANNEL_NAME")
    }

    /**
     * FCMトークンをFlutterへ通知する
     */
    fun onFcmToken(token: String) {
        val args = LinkedHashMap<String, String>()
        args["token"] = token
        methodChannel?.invokeMethod("onFcmToken", args)
    }

    /**
     * Dartからの呼び出し：メソッド名のロジックを引数（MapまたはJSON文字列）のJSONで実行し、結果のJSON文字列を返す
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // A Map becomes a JSONObject, while a blank string or any other argument type gives null
        // params. A malformed string throws from JSONObject.
        val params = when (val args = call.arguments) {
            is Map<*, *> -> JSONObject(args)
            is String -> if (args.isBlank()) null else JSONObject(args)
            else -> null
        }
        // A new factory is made per call. AsyncLogic answers through result itself, JsonLogic's
        // reply is sent as its JSON text, and unknown names get notImplemented.
        when (val logic = DefaultNativeLogicFactory().createLogic(call.method)) {
            is AsyncLogic -> logic.execute(activity, params, result)
            is JsonLogic -> result.success(logic.execute(activity, params).toString())
            else -> result.notImplemented()
        }
    }
}
