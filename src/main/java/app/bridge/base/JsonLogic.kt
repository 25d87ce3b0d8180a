/*
 * Native logic contract whose execute returns the result JSON directly.
 */
package app.bridge.base

import android.content.Context
import org.json.JSONObject

/**
 * 結果JSONをそのまま返すロジック
 */
interface JsonLogic : NativeLogic {
    fun execute(ctx: Context, params: JSONObject?): JSONObject
}
