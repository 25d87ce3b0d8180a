/*
 * Clears one kind of locally saved booking data, chosen by the "cachedType" parameter. The result
 * object goes through finishSuccess only when one of the three known types was removed.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * 保存された予約情報をクリアするインタフェース
 */
class ClearCachedReservationsLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "ClearCachedReservationsLogic"
    }

    override fun execute(context: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        if (params == null) {
            Log.e(TAG, "no parameters exists, $TAG...")
            return result
        }
        if (!params.has("cachedType")) {
            /* パラメータ不正 */
            return result
        }

        // Matching is exact and case-sensitive. A missing key, an unknown value or null params
        // returns the plain result. With no try/catch, an exception from Setting reaches the
        // caller.
        when (params.getString("cachedType")) {
            "RESERVATION" -> {
                Setting.removeReservation(context)
                return finishSuccess(result)
            }
            "NETTICKETING" -> {
                Setting.removeNetTicketing(context)
                return finishSuccess(result)
            }
            "LOCALTICKETS" -> {
                Setting.removeLocalTicketing(context)
                return finishSuccess(result)
            }
            else -> {
                /* パラメータ不正 */
            }
        }
        return result
    }
}
