/*
 * Recognises a maido push by non-blank maido and message extras and dispatches both, copied into a
 * JSONObject, as PushType.MaidoInformation. Missing extras or a blank value give false without
 * consulting the base handler. Only an exception falls back to super.handle, and a completed
 * dispatch gives true.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

class MaidoPushHandler : BaseServerPushHandler() {

    companion object {
        const val TAG = "MaidoMsgHandler"

        // サーバーPUSHから受け取るキー
        const val MAIDO_KEY = "maido"
    }

    override fun handle(context: Context, intent: Intent): Boolean {

        // まいどに関わるデータを取得
        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return false
        }

        runCatching {
            val maido = extras.getString(MAIDO_KEY)

            // サーバーPUSHからの値で変数にセット
            val message = intent.getStringExtra(messageKey)

            // まいどのプッシュでなければ処理しない
            if (maido.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ まいどのサーバーPUSHではない")
                return false
            }

            // The message goes into the payload under messageKey as well as being passed to
            // dispatchPush as its message argument.
            val maidoData = JSONObject().apply {
                put(MAIDO_KEY, maido)
                put(messageKey, message)
            }
            Log.d(TAG, "@@@ まいどのサーバーPUSH通知のハンドリング開始")
            dispatchPush(context, intent, PushType.MaidoInformation, message, maidoData)
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            return super.handle(context, intent)
        }.onSuccess {
            return true
        }
        return false
    }
}
