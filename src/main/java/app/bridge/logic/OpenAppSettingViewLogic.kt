/*
 * Opens the system details settings page for this app's own package and reports whether the start
 * succeeded.
 */
package app.bridge.logic

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

/**
 * アプリ設定表示：OSのアプリ詳細設定画面を開く
 */
class OpenAppSettingViewLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "OpenAppSettingViewLogic"
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            // The package URI built from ctx.packageName selects this app's page.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", ctx.packageName, null))
            // NEW_TASK allows the start when ctx is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
