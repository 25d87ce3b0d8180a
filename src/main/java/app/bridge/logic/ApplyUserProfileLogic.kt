/*
 * Parses user profiles from the payload with ForegroundChecker.parseProfiles and stores them with
 * TrackingSettings.setUserProfiles only when parsing returns non-null.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import app.tracking.ForegroundChecker
import app.tracking.TrackingSettings
import org.json.JSONObject

class ApplyUserProfileLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "ApplyUserProfileLogic"
    }

    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {
        val result = createResultObject()

        paramSrc?.let { p ->
            ForegroundChecker.parseProfiles(p)?.let {
                TrackingSettings.setUserProfiles(it)
            }
        }

        // Success is returned even when the payload is null or no profiles were parsed.
        return finishSuccess(result)
    }
}
