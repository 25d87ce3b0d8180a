/*
 * Stores the beacon push preference through Setting.saveAIBeaconPush. When beacons are enabled
 * app-wide, it also registers a listener with AIBeaconManager.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import jp.co.bradavio.AIBeaconSDK.AIBeaconManager
import jp.co.quarotia.QuarotiaFlutterApplication
import org.json.JSONObject

class SetAIBeaconPushFlgLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "SetAIBeaconPushFlgLogic"
    }

    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {

        val result = createResultObject()
        try {
            if (paramSrc == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                return result
            }

            // When beacons are disabled app-wide, false is stored whatever the payload says.
            // Success is reported without touching AIBeaconManager.
            if (!QuarotiaFlutterApplication.aiBeaconEnabled) {
                Log.d(TAG, "not enable AIbeacon")
                Setting.saveAIBeaconPush(ctx, false)
                finishSuccess(result)

                return result
            }

            // Only "1" enables the flag; an absent key or any other value gives false. org.json's
            // getString coerces values, so a numeric 1 also matches.
            val aiBeaconPushFlg = if (paramSrc.has("aibeaconPush") && paramSrc.getString("aibeaconPush") == "1") {
                true
            } else {
                false
            }

            Log.d(TAG, "saveAIbeacon Flg, $aiBeaconPushFlg")
            Setting.saveAIBeaconPush(ctx, aiBeaconPushFlg)

            // The listener is set on every call that reaches this point, whether the flag is true
            // or false.
            AIBeaconManager.sharedInstance().setListener(findFlutterApplication(ctx))
            Log.d(TAG, "AIbeacon setListener, $aiBeaconPushFlg")
            finishSuccess(result)

        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
        }

        return result
    }
}
