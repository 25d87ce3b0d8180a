/*
 * Handles the boot and package-replaced intents that the receiver queues, on the JobIntentService
 * worker thread. Each intent goes to the shared controller between start and end debug logs.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.Intent
import androidx.core.app.JobIntentService
import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoService : JobIntentService() {

    companion object {
        /** JobServiceID(2001代) */
        const val JOB_ID = 2001
    }


    override fun onHandleWork(intent: Intent) {
        try {
            "[PP3GGeoService][onHandleWork] $intent".logD()
            PPSDKManager.sharedManager(applicationContext)
            val geoController = PP3GGeoController.getInstance()

            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオサービス処理 開始 [intent:${intent}]", null)
            geoController.onIntentReceive(intent)
            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオサービス処理 終了 [intent:${intent}]", null)
        } catch (e: Exception) {
            ("[PP3GGeoService][onHandleWork]: ${e.message}").logD()
            // The controller is fetched again because the try block's local is out of scope here,
            // and the error is stored only if an SDK context exists.
            PP3GGeoController.getInstance().mSdkContext?.debugLogGenerator?.storeErrorLog(e)
        }
    }
}
