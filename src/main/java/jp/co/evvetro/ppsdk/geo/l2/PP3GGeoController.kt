/*
 * Keeps one shared controller. After init builds and registers a GeoContext, it turns geofence
 * broadcasts into work for the context's detect manager. It also passes periodic state updates to
 * the context's log, resource and detect parts. Detect and location intents are posted to a
 * Handler on the context's handler thread, while boot and package-replaced intents run on the
 * caller's thread. Until init runs, every null-safe call here does nothing.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import com.google.android.gms.location.LocationResult
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

class PP3GGeoController private constructor() {
    companion object {
        private var instance: PP3GGeoController? = null
        /**
         * Creates the controller on the first call and returns that same object afterwards, so the
         * receiver, service and library all share one state.
         */
        fun getInstance(): PP3GGeoController {
            if (instance == null) {
                instance = PP3GGeoController()
            }
            return instance!!
        }
    }
    private var mGeoContext: GeoContext? =null
    var mSdkContext: PP3CSDKContextIF? = null
    private var mGeoControllerHandler: Handler? = null

    /** 初期化処理 */
    fun init(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        mGeoContext = GeoContext(sdkContext)
        mGeoContext?.setupComponent()
        mGeoContext?.setupCallback()
        mSdkContext?.setGeoContext(mGeoContext)

        // If the context has no handler thread, the handler stays null, and detect and location
        // intents are dropped without any error.
        mGeoContext?.handlerThread?.let {
            mGeoControllerHandler = Handler(it.looper)
        }

    }

    /**
     * イベントを処理する
     */
    fun onIntentReceive(intent: Intent) {
        "[PP3GGeoController][onIntentReceive] $intent".logD()

        when (intent.action) {
            "jp.pp.geofence.detect" -> {
                mGeoControllerHandler?.post{
                    // An exception from a posted task is caught here and only logged, so the
                    // handler thread keeps taking later tasks.
                    try {
                        // GEO検知処理
                        mGeoContext?.geoDetectManager?.detectGeo(intent)
                    } catch (e: Exception) {
                        "[PP3GGeoController][onIntentReceive][ジオ用スレッド] error: ${e.message}".logD()
                    }
                }
            }

            "jp.pp.geofence.location.changed" -> {
                mGeoControllerHandler?.post{
                    try {
                        // 位置情報更新
                        if (LocationResult.hasResult(intent)) {
                            // lastLocation is the newest fix in the result, and a result without
                            // one is skipped.
                            val lastLocation = LocationResult.extractResult(intent)?.lastLocation
                            if (lastLocation != null) {
                                "[PP3GGeoController][onIntentReceive] location : $lastLocation".logD()
                                mGeoContext?.geoDetectManager?.updateGeo(lastLocation)
                            }
                        }
                    } catch (e: Exception) {
                        "[PP3GGeoController][onIntentReceive][ジオ用スレッド] error: ${e.message}".logD()
                    }
                }
            }

            // This branch is not posted: updateGeo(null) runs on the calling thread, which for
            // these actions is the service's worker thread.
            Intent.ACTION_MY_PACKAGE_REPLACED, Intent.ACTION_BOOT_COMPLETED -> {
                // リソース更新
                mGeoContext?.geoDetectManager?.updateGeo(null)
            }
            else -> {

            }
        }

    }

    /**
     * 状態をアップデート
     */
    fun updateState(sdkThread: HandlerThread) {
        "[PP3GGeoController][updateState] 開始 sdkThread:$sdkThread".logD()
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオ制御 状態更新", null)

        mGeoContext?.geoLogGenerator?.updateState(sdkThread)
        mGeoContext?.geoResourceManager?.updateState(sdkThread)
        mGeoContext?.geoDetectManager?.updateState(sdkThread)
    }
}
