// Stand-in for the push/geo SDK's core event receiver (missing; PP3CSDKController.onIntentReceive
// had no caller): time change, boot, package replacement and the SDK's location updates.
package jp.co.evvetro.ppsdk.core.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import jp.co.evvetro.ppsdk.core.PPSDKManager

class PP3CSDKEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        PPSDKManager.sharedManager(context)
        PP3CSDKController.getInstance(context).onIntentReceive(intent)
    }
}
