/*
 * Removes the stored login information and reports success through finishSuccess. On any Throwable
 * it puts the exception text under "exception" and returns through finishError.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * ユーザー情報をクリア
 */
class ClearUserInfoLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "ClearUserInfoLogic"
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        // Catching Throwable means errors, as well as exceptions from Setting, become an error
        // result instead of escaping.
        try {
            Setting.removeLoginInformation(context)
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
