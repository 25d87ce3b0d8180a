package o7

import android.app.Activity
import android.util.Log
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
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

        @Synchronized
        fun get(activity: Activity): FlutterPluginHost =
            hosts.getOrPut(activity) { FlutterPluginHost(activity) }
    }

    var methodChannel: MethodChannel? = null
        private set

    fun attachEngine(engine: FlutterEngine) {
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

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        result.notImplemented()
    }
}
