/*
 * Accepts an environment-settings payload, logs it and marks the result successful. A null payload
 * is logged as an error and returns the result without finishSuccess. Nothing from the payload is
 * stored.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

class ApplyEnvParamsLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "ApplyEnvParamsLogic"
    }

    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            if (paramSrc == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                return result
            }

            Log.d(TAG, "@@@ applyed enb setting:$paramSrc")
            finishSuccess(result)

        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
        }

        return result
    }
}
