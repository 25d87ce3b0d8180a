package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import app.bridge.prefs.AppPrefs
import org.json.JSONObject

/**
 * 保存された予約情報をクリアするインタフェース
 */
class ClearCachedReservationsLogic : BaseLogic(), JsonLogic {
    companion object {
        private val TAG = "ClearCachedReservationsLogic"
    }

    /**
     * Success is reported only for the three known cachedType values. A missing params, a missing
     * key or an unknown value returns the plain result. Nothing here catches exceptions, so one
     * thrown by the prefs calls reaches the caller.
     */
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

        when (params.getString("cachedType")) {
            "RESERVATION" -> {
                AppPrefs.clearReservationCache(context)
                return finishSuccess(result)
            }
            "NETTICKETING" -> {
                AppPrefs.clearNetTicketingCache(context)
                return finishSuccess(result)
            }
            "LOCALTICKETS" -> {
                AppPrefs.clearLocalTicketsCache(context)
                return finishSuccess(result)
            }
            else -> {
                /* パラメータ不正 */
            }
        }
        return result
    }
}
