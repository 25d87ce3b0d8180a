/*
 * Requests location permission and answers Dart asynchronously. execute stores the handler,
 * registers this object with MainActivity and shows the system request. onPermissionResult later
 * sends the current authorization and service status through that handler a single time.
 */
package app.bridge.logic

import android.content.Context
import androidx.core.app.ActivityCompat
import app.bridge.base.AsyncLogic
import app.bridge.base.BaseLogic
import domain.AuthStatusManager
import io.flutter.plugin.common.MethodChannel
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject

/**
 * 位置情報許可画面表示：権限を要求し、MainActivityで結果を受け取ったらFlutterへ返す
 */
class PermissionListener : BaseLogic(), AsyncLogic {

    /**
     * Pending reply for the current request. It is cleared after one answer, so a further
     * onPermissionResult call sends nothing.
     */
    private var handler: MethodChannel.Result? = null

    override fun execute(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {
        val activity = findActivity(ctx)
        if (activity == null) {
            // No permission request can be shown without an activity, so the error goes back
            // immediately and no handler is stored.
            sendError("位置情報権限要求時Activity取得不可", handler)
            return
        }
        this.handler = handler
        MainActivity.setPermissionListener(this)
        ActivityCompat.requestPermissions(
            activity,
            AuthStatusManager.LOCATION_PERMISSIONS,
            AuthStatusManager.LOCATION_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * grantResults is not read. Authorization is queried again from AuthStatusManager, so the
     * reply reflects the state at answer time.
     */
    fun onPermissionResult(grantResults: IntArray) {
        val result = createResultObject()
        val manager = AuthStatusManager.getInstance()
        result.put("hasLocationAuth", manager.isLocationAuthorized())
        result.put("serviceStatus", manager.getServiceStatus())
        handler?.success(finishSuccess(result).toString())
        handler = null
    }
}
