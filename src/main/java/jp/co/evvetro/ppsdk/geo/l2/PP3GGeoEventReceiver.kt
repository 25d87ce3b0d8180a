/*
 * Receives geo broadcasts and routes them by action. Boot and package-replaced are queued as work
 * for PP3GGeoService, while detect and location-changed go straight to the shared controller,
 * which posts them to its own thread. Any exception is logged and swallowed, so onReceive always
 * returns.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3GGeoEventReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        try {
            "[PP3GGeoEventReceiver][onReceive] $intent".logD()
            val geoController = PP3GGeoController.getInstance()
            // This runs before sharedManager, so it logs only when the controller already holds an
            // SDK context.
            geoController.mSdkContext?.debugLogGenerator?.generateDebugLog("debug", "ジオイベント受信 [intent:${intent}]", null)

            PPSDKManager.sharedManager(context)
            when (intent.action) {
                Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                    JobIntentService.enqueueWork(context, PP3GGeoService::class.java, PP3GGeoService.JOB_ID, intent)
                }
                "jp.pp.geofence.detect", "jp.pp.geofence.location.changed" -> {
                    geoController.onIntentReceive(intent)
                }
            }

        } catch (e: Exception) {
            "[PP3GGeoEventReceiver][onReceive]: ${e.message}".logD()
        }
    }


}
