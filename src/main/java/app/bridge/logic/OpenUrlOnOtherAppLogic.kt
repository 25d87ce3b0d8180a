/*
 * Hands the url parameter to whichever app handles viewing it, and reports whether the start
 * succeeded.
 */
package app.bridge.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

/**
 * URLを他のアプリ（ブラウザ等）で開く
 * <p>
 * ロジック引数の例<br>
 * <code>
 * {"url":"https://..."}
 * </code>
 * </p>
 */
class OpenUrlOnOtherAppLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "OpenUrlOnOtherAppLogic"
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        val url = params?.optString("url", "") ?: ""
        // Null params, a missing url or an empty string return the initial result: success false
        // and no exception entry.
        if (url.isEmpty()) {
            Log.e(TAG, "no url, $TAG...")
            return result
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // Lets the start work when ctx is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
