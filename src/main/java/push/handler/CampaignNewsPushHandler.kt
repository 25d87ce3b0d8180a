package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

class CampaignNewsPushHandler : BaseServerPushHandler() {

    companion object {
        const val TAG = "CampaignAndNewsHandler"

        // サーバーPUSHから受け取るキー
        const val WEB_KEY = "web"
    }

    /**
     * Returns true once the push goes through dispatchPush. A return inside runCatching
     * leaves handle at once, so a blank web or message value gives false without reaching
     * onSuccess or the base handler.
     */
    override fun handle(context: Context, intent: Intent): Boolean {

        // キャンペーン・お知らせに必要なデータを取得
        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return super.handle(context, intent)
        }

        runCatching {
            val webKey = extras.getString(WEB_KEY)

            // サーバーPUSHからの値で変数にセット
            val message = intent.getStringExtra(messageKey)
            // CampaignAndNewsのプッシュでなければ処理しない
            if (webKey.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ キャンペーンのサーバーPUSHではない")
                return false
            }

            Log.d(TAG, "@@@ キャンペーン・お知らせのサーバーPUSH通知のハンドリング開始")
            // Only the web value goes into the payload; the message text is passed on separately.
            val webData = JSONObject().apply {
                put(WEB_KEY, webKey)
            }
            dispatchPush(context, intent, PushType.CampaignAndNews, message, webData)
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            return super.handle(context, intent)
        }.onSuccess {
            return true
        }
        return super.handle(context, intent)
    }
}
