package app.bridge.logic

import android.content.Context
import android.view.WindowManager
import core.BaseLogic
import core.JsonLogic
import org.json.JSONObject

/**
 * ソフトウェアキーボードの入力モード変更
 */
class ChangeSoftInputModeLogic : BaseLogic(), JsonLogic {

    companion object {
        val TAG = "ChangeSoftInputModeLogic"
    }

    @Override
    override fun handle(ctx: Context, params: JSONObject?): JSONObject {

        val resp = newResponse()

        if (params != null && params.has("softInputMode")) {
            val activity = findActivity(ctx)
            if (activity != null) {
                val softInputMode = params.getString("softInputMode")
                if(softInputMode == "adjustResize") {
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    sendResult(resp)
                } else if (softInputMode == "adjustPan") {
                    activity!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                    sendResult(resp)
                }
            }
        }
        sendResult(resp)
        return resp
    }
}
