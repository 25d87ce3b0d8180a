/*
 * Reports the device's primary locale as a full language tag and as its bare language code, and
 * always succeeds.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

/**
 * 端末の言語を取得する
 * <p>
 * レスポンス例<br>
 * <code>
 * {"locale":"zh-HK","lang":"zh"}
 * </code>
 * </p>
 */
class GetDeviceLocaleLogic : BaseLogic(), JsonLogic {

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        // Index 0 is the first locale in the configuration's locale list, which ranks the user's
        // preferred locales.
        val locale = ctx.resources.configuration.locales[0]
        result.put("locale", locale.toLanguageTag())
        result.put("lang", locale.language)
        return finishSuccess(result)
    }
}
