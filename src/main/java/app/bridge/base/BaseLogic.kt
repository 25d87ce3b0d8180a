/*
 * Shared helpers for native logic. Each result is a JSON object that starts with success false,
 * and finishSuccess or finishError sets the flag before the result is returned or sent. sendError
 * builds such an object with an exception message and passes its string form to the handler. The
 * find methods look up the main activity from a context.
 */
package app.bridge.base

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

/**
 * ロジックの基底クラス：結果JSONの生成・成否の設定、Activity/Applicationの取得
 */
open class BaseLogic : NativeLogic {

    companion object {
        const val SUCCESS_KEY = "success"
        const val EXCEPTION_KEY = "exception"
    }

    fun createResultObject(): JSONObject {
        val result = JSONObject()
        result.put(SUCCESS_KEY, false)
        return result
    }

    fun finishSuccess(result: JSONObject): JSONObject = result.put(SUCCESS_KEY, true)

    fun finishError(result: JSONObject): JSONObject = result.put(SUCCESS_KEY, false)

    /**
     * エラー結果（メッセージ付き）をhandlerで返す
     */
    fun sendError(message: String, handler: MethodChannel.Result) {
        val result = createResultObject()
        result.put(EXCEPTION_KEY, message)
        handler.success(finishError(result).toString())
    }

    fun findFlutterApplication(ctx: Context): QuarotiaFlutterApplication? =
        ctx.applicationContext as? QuarotiaFlutterApplication

    /**
     * Falls back to the application's current main activity when ctx is not itself one, and gives
     * null when neither is found.
     */
    fun findActivity(ctx: Context): MainActivity? =
        ctx as? MainActivity ?: findFlutterApplication(ctx)?.currentMainActivity()
}
