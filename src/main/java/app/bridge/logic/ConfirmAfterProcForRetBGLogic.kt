/*
 * Collects follow-up work for the caller in a JSON array, which here holds at most the server push
 * payload taken from the hosting activity.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import jp.co.quarotia.activity.MainActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * 後処理うけとり
 */
class ConfirmAfterProcForRetBGLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "ConfirmAfterProcForRetBGLogic"
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            // If no activity is found, or anything throws, the result comes back without
            // "afterProcs" and without finishSuccess applied.
            val activity = findActivity(context)
            if (activity != null) {
                val afterProcs = JSONArray()
                Log.d(TAG, "@@@ 後処理確認取得 開始")
                Log.d(TAG, "@@@ サーバーPUSHの有無確認")
                val srvPush = activity.extractServerPushPayload()
                if (srvPush != null) {
                    afterProcs.put(srvPush)
                }
                // Stored as JSON text, not a nested array: "[]" when there is no payload, or a
                // one-element array string when there is one.
                result.put("afterProcs", afterProcs.toString())
                finishSuccess(result)
                Log.d(TAG, "@@@ 後処理確認取得 終了:$result")
            }
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
        }
        return result
    }
}
