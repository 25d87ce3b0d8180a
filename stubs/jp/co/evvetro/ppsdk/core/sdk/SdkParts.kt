// Stand-ins for the push/geo SDK's smaller core components (missing): the debug log, the device id,
// the working state, the network accessor (a real HTTP call through NetworkRequestHelper), the
// version-up migration, and PlainSdkPart for the log upload, S3 sync, Wi-Fi/location/user loggers
// and remote config, which are plain here (they log what they are asked and keep nothing).
package jp.co.evvetro.ppsdk.core.sdk

import android.content.Context
import android.content.Intent
import android.os.HandlerThread
import android.util.Log
import java.util.UUID
import jp.co.evvetro.ppsdk.core.interfaces.PP3CDebugLogGeneratorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSendObj
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLogSenderManagerIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "PPSDK3"

/** The debug log: written to the Android log (the SDK's own log store and upload are plain). */
class SdkDebugLogger : PP3CDebugLogGeneratorIF {
    private var count = 0L
    override fun setupCallback() {}
    override fun updateState(sdkThread: HandlerThread) {}
    override fun generateDebugLog(level: String, message: String, throwable: Throwable?): Long {
        if (level == PP3CDebugLogGeneratorIF.LEVEL_ERROR) Log.e(TAG, message, throwable) else Log.d(TAG, message, throwable)
        return ++count
    }
    override fun storeErrorHandlerLog(throwable: Throwable) = storeErrorLog(throwable)
    override fun storeErrorLog(throwable: Throwable) {
        Log.e(TAG, "error", throwable)
    }
}

/** The device's PP UUID: made once and kept in the SDK's preferences. */
class SdkDeviceInfo(private val prefs: SdkPreferences) {
    val uuid: String?
        @Synchronized get() = prefs.getString("pp3c_uuid", null)
            ?: UUID.randomUUID().toString().also { prefs.putString("pp3c_uuid", it) }
}

/** The SDK works once the app is authenticated (serviceStart) and until serviceStop. */
class SdkStateManager(private val settings: PP3CAppSettingAccessor) {
    val ppSdkState: PP3CPPSdkState
        get() = if (settings.ppsdkStart) PP3CPPSdkState.WORK else PP3CPPSdkState.STOP
}

class SdkBuildConfig {
    val buildType = "release"
}

/** Data of older SDK versions: this app never had one, so there is nothing to carry over. */
class VersionUpManager(context: Context) {
    var oldLocationList: ArrayList<PP3CLocationDBEntity>? = null
    var oldWiFiDataList: ArrayList<JSONArray>? = null
    fun migrate() {}
}

/** The SDK's server API: app authentication and user info, sent by NetworkRequestHelper. */
class SdkNetworkAccessor(private val sdk: SdkContext) : PP3CNetworkAccessorIF {
    private val helper = NetworkRequestHelper()

    override fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> =
        helper.request(PP3CNetworkAccessorIF.HTTP_REQUEST_POST, appAuthUrl,
            hashMapOf("Authorization" to "${PP3CNetworkAccessorIF.PREFIX_APP_AUTH} $appAuthKey"),
            NetworkRequestHelper.form(mapOf("package_name" to packageName, "uuid" to (sdk.deviceInfo.uuid ?: ""))))

    override fun requestGetUserInfo(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?> =
        helper.getUserInfo(appAuthUrl, packageName, appAuthKey, sdk.deviceInfo.uuid ?: "", "json")

    override fun requestUrl(method: String, headers: HashMap<String, String>?, url: String,
                            queryParams: HashMap<String, String>?, requestBody: String): Pair<String?, String?> =
        helper.request(method, if (queryParams == null) url else url + "?" + NetworkRequestHelper.form(queryParams),
            headers ?: hashMapOf(), requestBody)

    override fun sendMultiLog(headers: HashMap<String, String>, url: String, logSendObjs: ArrayList<PP3CLogSendObj>) {
        Log.d(TAG, "log upload (plain): ${logSendObjs.size}")
    }
}

class SdkLogSender : PP3CLogSenderManagerIF {
    override fun updateState(sdkThread: HandlerThread) {}
    override fun sendRTLogs() {
        Log.d(TAG, "RT log upload (plain)")
    }
    override fun resendLogWhenFailed() {}
    override fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Boolean) {}
    override fun delBeforeLogSendCallback(callBackId: String) {}
}

class PlainSdkPart(private val name: String) {
    fun updateState(sdkThread: HandlerThread) {}
    fun generateUserLog() = Log.d(TAG, "$name: user log (plain)")
    fun generateInheritWiFiLog(list: ArrayList<JSONArray>) {}
    fun updateLocation(intent: Intent) = Log.d(TAG, "$name: location $intent (plain)")
    fun registerLocation(entity: PP3CLocationDBEntity) {}
    fun addRemoteConfigCallback(id: String, callback: () -> Boolean) {}
    fun updateS3Token(credential: JSONObject) = Log.d(TAG, "$name: S3 credential until ${credential.optString("expiration")} (plain)")
    /** No remote config is synced here, so every value is its default. */
    fun <T> getValue(key: String, cls: Class<T>, def: T): T? = def
}
