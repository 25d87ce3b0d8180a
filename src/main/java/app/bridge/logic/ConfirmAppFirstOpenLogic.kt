/*
 * Reports whether this is the app's first launch as the Boolean "isFirstOpen" and returns through
 * finishSuccess. On any Throwable it puts the exception text under "exception" and uses
 * finishError.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * 初回起動チェック
 */
class ConfirmAppFirstOpenLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "ConfirmAppFirstOpenLogic"
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            // Only reads the flag; nothing here changes it.
            result.put("isFirstOpen", Setting.isFirstOpen(context))
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
