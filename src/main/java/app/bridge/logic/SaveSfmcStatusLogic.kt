package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import app.tracking.SfmcTracker
import org.json.JSONObject

class SaveSfmcStatusLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "SaveSfmcStatusLogic"
    }

    /**
     * Every path returns without markSuccess. A missing payload or key sends logout to SFMC, and
     * only loginStatus "1" sends login.
     */
    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            if (paramSrc == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                SfmcTracker.sendLoginState(false)
                return result
            }

            if (!paramSrc.has("loginStatus")) {
                Log.e(TAG, "no key exists, $TAG...")
                SfmcTracker.sendLoginState(false)
                return result
            }

            // getString turns a number into a string, so a numeric 1 also matches "1".
            val status = paramSrc.getString("loginStatus")
            if (status == "1") {
                SfmcTracker.sendLoginState(true)
            } else {
                SfmcTracker.sendLoginState(false)
            }
        } catch (e: Throwable) {
            // On an exception nothing is sent, and the message is returned under "exception".
            result.put("exception", e.toString())
            Log.e(TAG, "error occured,", e)
        }

        return result
    }
}
