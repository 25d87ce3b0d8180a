package app.bridge.logic

import android.content.Context
import core.AsyncLogic
import core.BaseLogic
import kotlin.coroutines.Continuation
import org.json.JSONObject
import w7.e0_2
import w7.f1_2
import w7.f_2
import w7.r0_2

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
        var instance: ChangeBrightnessLogic? = null
    }

    // 結果ハンドラをいったん保持
    var handler: u6.k_2.d_2? = null

    @Override
    override fun execute(ctx: Context, params: JSONObject?, handler: u6.k_2.d_2) {
        val resp = newResponse()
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

            var upFlag = false
            if (params.has("brightnessUp")) {
                upFlag = (params.getString("brightnessUp") == "1")
            }

            // Activity側の輝度調整処理呼び出し
            this.handler = handler
            instance = this         // コルーチン側から参照する
            f_2.d(f1_2.d, r0_2.c(), null, { _: e0_2, _: Continuation<Unit> ->
                activity.adjustBrightness(upFlag)
                val resp = newResponse()
                instance?.handler?.a(resp.toString())
                instance = null
                Unit
            }, 2, null)

        } catch(t:Throwable) {
            sendError("輝度設定時例外発生:${t}", handler)
            return
        }
    }
}
