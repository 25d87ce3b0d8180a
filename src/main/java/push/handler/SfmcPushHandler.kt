/*
 * Recognises a push sent through SFMC by an _sid extra equal to "SFMC" together with non-blank
 * title and alert extras. It dispatches the push as PushType.Sfmc, with alert as the message.
 * Missing extras, a blank value or any other _sid give false. An exception falls back to the base
 * handler, and a completed dispatch gives true.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

/**
 * SFMCのPUSH通知のハンドラー
 */
class SfmcPushHandler: BaseServerPushHandler() {

    companion object {
        const val TAG = "SfmcNotificationHandler"

        // サーバーPUSHから受け取るキー
        const val SID_KEY = "_sid"
        const val TITLE_KEY = "title"
        const val ALERT_KEY = "alert"
    }

    override fun handle(context: Context, intent: Intent) : Boolean {

        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return false
        }

        runCatching {
            // サーバーPUSHからの値で変数にセット
            Log.d(TAG, "@@@ debug sfmc push ")
            val sid = extras.getString(SID_KEY)
            val title = intent.getStringExtra(TITLE_KEY)
            val alert = intent.getStringExtra(ALERT_KEY)
            Log.d(TAG, "@@@ debug sfmc push prm key:[" + sid + "],  title:[" + title + "], message:[" + alert + "]")

            // SFMCの配信でないなら何もしない
            if (sid.isNullOrBlank() || title.isNullOrBlank() || alert.isNullOrBlank()) {
                Log.d(TAG, "@@@ SFMCのPUSHではない no val")
                return false
            }
            // SFMCからの通知でないなら何もしない
            if (sid.isNullOrBlank() || sid != "SFMC") {
                Log.d(TAG, "@@@ SFMCのPUSHではない no match key")
                return false
            }

            val sfmcData = JSONObject().apply {
                // alert is stored under both notificationMessageKey and messageKey, so the payload
                // carries the same text under each of those base-class keys.
                put(notificationMessageKey, alert)
                put(messageKey, alert)
                put(TITLE_KEY, title)
            }
            Log.d(TAG, "@@@ SFMC関連のPUSH通知のハンドリング開始")
            dispatchPush(context, intent, PushType.Sfmc, alert, sfmcData)
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            return super.handle(context, intent)
        }.onSuccess {
            return true
        }
        return false
    }
}
