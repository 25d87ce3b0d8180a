/*
 * Reports the user's notification permission as an integer code from PushAuthStatus. The code is
 * Enabled or Disabled where the platform can tell, and UnAvailable otherwise. The companion
 * function can be called without an instance; execute wraps it as "hasAuth".
 */
package app.bridge.logic

import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

class PushAuthChecker: BaseLogic(), JsonLogic {

    companion object {
        private val TAG = "ConfirmServerPushAuthLogic"

        fun getLogTag(): String {
            return TAG
        }

        /**
         * Does not throw, because the catch covers failures from NotificationManagerCompat as
         * well.
         */
        fun getPushPermissionStatus(context: Context): Int {
            try {
                // N_MR1 is API level 25; below it, control skips this block and falls through to
                // the UnAvailable return.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    val notificationManagerCompat = NotificationManagerCompat.from(context)
                    return if (notificationManagerCompat.areNotificationsEnabled()) {
                        Log.d(getLogTag(), "server push 許可済み")
                        PushAuthStatus.Enabled.code()
                    } else {
                        Log.d(getLogTag(), "server push 許可なし")
                        PushAuthStatus.Disabled.code()
                    }
                }
                /* API LEVEL 25 より前は権限取得不可 */
                Log.d(getLogTag(), "server push 許可権限取得不可APIバージョン:${Build.VERSION.SDK_INT}")

            } catch (e: Throwable) {
                Log.e(getLogTag(), "server push 許可権限取得不可APIバージョン:${Build.VERSION.SDK_INT}", e)
            }
            // Reached both on older API levels and when the check throws.
            return PushAuthStatus.UnAvailable.code()
        }
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            result.put("hasAuth", getPushPermissionStatus(context))
            return finishSuccess(result)
        } catch (e: Throwable) {
            // On a Throwable, the result is returned without finishSuccess and without exception
            // text.
            Log.e(TAG, "error occured,", e)
        }
        return result
    }
}
