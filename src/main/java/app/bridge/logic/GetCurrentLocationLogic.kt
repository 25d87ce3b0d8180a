/*
 * Reports the last known location to Dart, and always includes serviceStatus so that a failed
 * result still shows the service state.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import domain.AuthStatusManager
import org.json.JSONObject

/**
 * 現在地取得：位置測位で得た最新の位置を返す
 * <p>
 * レスポンス例<br>
 * <code>
 * {"serviceStatus":0,"latitude":22.28,"longitude":114.16}
 * </code>
 * </p>
 */
class GetCurrentLocationLogic : BaseLogic(), JsonLogic {

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        val manager = AuthStatusManager.getInstance()
        result.put("serviceStatus", manager.getServiceStatus())
        val location = AuthStatusManager.locationManager.lastLocation
        // Either an unavailable service or no location yet gives success false with only
        // serviceStatus. Latitude and longitude are added only when both checks pass.
        if (manager.getServiceStatus() != AuthStatusManager.SERVICE_AVAILABLE || location == null) {
            return finishError(result)
        }
        result.put("latitude", location.latitude)
        result.put("longitude", location.longitude)
        return finishSuccess(result)
    }
}
