/*
 * Native logic contract whose result is delivered later through the handler passed to execute, not
 * returned.
 */
package app.bridge.base

import android.content.Context
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

/**
 * 結果をhandlerで後から返すロジック
 */
interface AsyncLogic : NativeLogic {
    fun execute(ctx: Context, params: JSONObject?, handler: MethodChannel.Result)
}
