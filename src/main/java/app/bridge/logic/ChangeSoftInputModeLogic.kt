/*
 * Sets the activity window's soft-keyboard mode from the "softInputMode" parameter and returns a
 * result object synchronously. Only "adjustResize" and "adjustPan" change the window. Any other
 * value, a missing key, null parameters or a missing activity leave the window unchanged and still
 * end in finishSuccess.
 */
package app.bridge.logic

import android.content.Context
import android.view.WindowManager
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

/**
 * ソフトウェアキーボードの入力モード変更
 */
class ChangeSoftInputModeLogic : BaseLogic(), JsonLogic {

    companion object {
        val TAG = "ChangeSoftInputModeLogic"
    }

    @Override
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val resp = createResultObject()

        if (params != null && params.has("softInputMode")) {
            val activity = findActivity(ctx)
            if (activity != null) {
                val softInputMode = params.getString("softInputMode")
                // The comparison is exact and case-sensitive. For example,
                // {"softInputMode":"adjustPan"} selects SOFT_INPUT_ADJUST_PAN, while "AdjustPan"
                // changes nothing.
                if(softInputMode == "adjustResize") {
                    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    finishSuccess(resp)
                } else if (softInputMode == "adjustPan") {
                    activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    finishSuccess(resp)
                }
            }
        }
        finishSuccess(resp)
        return resp
    }
}
