/*
 * Bridges a Flutter method-channel call to a brightness change carried out by the activity. It
 * finds the activity from the context and reads an up/down flag from the JSON parameters. It then
 * runs the adjustment on the main thread and answers the channel asynchronously. A missing
 * activity or missing parameters are reported through sendError, and the call ends there.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.AsyncLogic
import app.bridge.base.BaseLogic
import org.json.JSONObject
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 輝度変更（スクリーンの明るさ変更）
 * <p>
 * ロジック引数の例<br>
 * <code>
 * {"brightnessUp":"0"}
 * </code>
 * </p>
 */
class ChangeBrightnessLogic : BaseLogic(), AsyncLogic {

    companion object {
        val TAG = "ChangeBrightnessLogic"
    }

    // 結果ハンドラをいったん保持
    var handler: MethodChannel.Result? = null

    @Override
    override fun execute(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {
        val resp = createResultObject()
        try {

            val activity = findActivity(ctx)
            if (activity == null) {
                sendError("輝度設定時Activity取得不可", handler)
                return
            }

            if (params == null) {
                sendError("輝度設定時パラメータ取得不可", handler)
                return
            }

            // Defaults to lowering brightness. Only the exact string "1" means up, so "0", "true"
            // or a missing key all lower it.
            var upFlag = false
            if (params.has("brightnessUp")) {
                upFlag = (params.getString("brightnessUp") == "1")
            }

            // Activity側の輝度調整処理呼び出し
            this.handler = handler
            // Runs on the main dispatcher because window changes belong to the UI thread. execute
            // returns before this block runs, and handler.success is sent only after
            // adjustBrightness returns.
            GlobalScope.launch(Dispatchers.Main) {
                activity.adjustBrightness(upFlag)
                val resp = createResultObject()
                handler.success(resp.toString())
            }

        } catch(t:Throwable) {
            // Catches only what is thrown before the coroutine is launched. Anything thrown inside
            // the launched block does not reach this catch.
            sendError("輝度設定時例外発生:${t}", handler)
            return
        }
    }
}
