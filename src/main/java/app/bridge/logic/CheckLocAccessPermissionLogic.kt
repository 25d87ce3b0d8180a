/*
 * Returns the location-permission state held by the AuthStatusManager singleton under the key
 * "serviceStatus". The parameters are not read.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import domain.AuthStatusManager
import org.json.JSONObject

/**
 * ロケーション利用許可戻り値の取得
 * <p>
 * ロジック引数の例<br>
 * <pre>
 * <code>
 * なし
 * </code>
 * </pre>
 * </p>
 */
class CheckLocAccessPermissionLogic : BaseLogic(), JsonLogic {

    companion object {
        val TAG = "CheckLocAccessPermissionLogic"
    }

    @Override
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val resp = createResultObject()

        // 解説：ロケーション利用許可の状態を戻す
        resp.put("serviceStatus", AuthStatusManager.getInstance().getServiceStatus())

        // The object returned by finishSuccess is used directly as the response.
        return finishSuccess(resp)
    }
}
