/*
 * Handles a customerId payload with an optional save flag and optional profiles. When the flag is
 * set, it persists the id through Setting.saveCustomerId. It then passes the id and the parsed
 * profiles (or null) to TrackingSettings.setCustomerIdAndProfiles. The result is marked successful
 * only when customerId is present and no exception occurs.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import app.tracking.ForegroundChecker
import app.tracking.TrackingSettings
import org.json.JSONObject

class SendCustomerIdLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "SendCustomerId2GPLogic"
    }

    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {
        val result = createResultObject()
        try {

            if (paramSrc == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                return result
            }

            // save defaults to false. org.json's getBoolean also accepts the strings "true" and
            // "false".
            var saveId = false
            if (paramSrc.has("save")) {
                saveId = paramSrc.getBoolean("save")
            }

            if (paramSrc.has("customerId")) {
                val customerId = paramSrc.getString("customerId")

                if (saveId) {
                    // store CustomerId
                    Setting.saveCustomerId(ctx, customerId)
                    Log.d(TAG, "@@@ store customerid:$customerId")
                }

                // profiles must be a JSON object, or the cast throws. By that point the id may
                // already have been saved, so it stays saved while the result is returned
                // unmarked.
                var profiles = if (paramSrc.has("profiles")) {
                    ForegroundChecker.parseProfiles(paramSrc.get("profiles") as JSONObject)
                } else {
                    null
                }

                TrackingSettings.setCustomerIdAndProfiles(customerId, profiles)
                finishSuccess(result)

            } else {
                Log.e(TAG, "no parameter founds, $TAG...")
            }

        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
        }

        return result
    }
}
