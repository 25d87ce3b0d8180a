/*
 * Reports whether the device currently has a network connection as the boolean "isAvailable", as
 * decided by NetworkUtils from the given context. The parameters are ignored and the call always
 * finishes as a success.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject
import app.tracking.NetworkUtils

    /**
     * 端末のネットワーク接続状況を戻す
     * <p>
     * ロジック引数の例<br>
     * <pre>
     * <code><pre>なし</pre></code>
     * </pre>
     * </p>
     * <p>
     * レスポンス例<br>
     * <code>
     * {"isAvailable":false}
     * </code>
     * </p>
     */
    class CheckNetworkStatusLogic : BaseLogic(), JsonLogic {

        companion object {
            val TAG = "CheckNetworkStatusLogic"
        }

        @Override
        override fun execute(ctx: Context, params: JSONObject?): JSONObject {

            val resp = createResultObject()

            // 解説：ネットワークに接続されているか論理値で戻す
            resp.put("isAvailable", NetworkUtils.isNetworkConnected(ctx))

            // The result is marked successful even when there is no connection. Callers must read
            // isAvailable, not the result status, to tell whether the device is online.
            finishSuccess(resp)
            return resp
        }
    }
