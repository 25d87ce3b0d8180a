package app.bridge.logic

import android.content.Context
import core.BaseLogic
import core.JsonLogic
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
        override fun handle(ctx: Context, params: JSONObject?): JSONObject {

            val resp = newResponse()

            // 解説：ネットワークに接続されているか論理値で戻す
            resp.put("isAvailable", NetworkUtils.isAvailable(ctx))

            sendResult(resp)
            return resp
        }
    }
