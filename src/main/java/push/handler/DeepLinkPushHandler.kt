/*
 * Recognises a deep-link server push by its title, body and URL extras. It packs them, with an
 * optional picture URL, into a JSONObject and hands that to dispatchPush as PushType.DeepLink,
 * with the body as the message. Missing extras or any exception while reading or parsing go to the
 * base handler. A push lacking one of the three required values gives false, and a completed
 * dispatch gives true.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

class DeepLinkPushHandler : BaseServerPushHandler() {

    companion object {
        const val TAG = "DeepLinkMsgHandler"

        // サーバーPUSHから受け取るキー
        const val URL_KEY = "rpr_url"
        const val TITLE_KEY = "rpr_title"
        const val BODY_KEY = "rpr_body"
        const val PICTURE_KEY = "rpr_picture"
    }

    override fun handle(context: Context, intent: Intent): Boolean {

        // DEEPLINKに必要なデータを取得
        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return super.handle(context, intent)
        }

        runCatching {
            val title = extras.getString(TITLE_KEY)

            // サーバーPUSHからの値で変数にセット
            val body = extras.getString(BODY_KEY)
            val url = intent.getStringExtra(URL_KEY)
            // Stays empty unless rpr_picture is JSON with a url field; a non-empty value that is
            // not valid JSON throws and sends the whole push to the base handler.
            var picture: String = ""
            if (intent.hasExtra(PICTURE_KEY)) {
                if (intent.getStringExtra(PICTURE_KEY) != "" && JSONObject(intent.getStringExtra(PICTURE_KEY) as String).has("url")) {
                    picture = JSONObject(intent.getStringExtra(PICTURE_KEY) as String)["url"].toString()
                }
            }

            // DEEPLINKのプッシュでなければ処理しない
            if (title.isNullOrBlank() || body.isNullOrBlank() || url.isNullOrBlank()) {
                Log.d(TAG, "@@@ DEEPLINKサーバーPUSHではない")
                // runCatching is inline, so this returns from handle itself and neither onFailure
                // nor onSuccess runs.
                return false
            }

            val deepLinkData = JSONObject().apply {
                put(TITLE_KEY, title)
                put(BODY_KEY, body)
                put(URL_KEY, url)
                put(PICTURE_KEY, picture)
            }
            Log.d(TAG, "@@@ DEEPLINKサーバーPUSH通知のハンドリング開始")
            dispatchPush(context, intent,PushType.DeepLink, body, deepLinkData)
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            return super.handle(context, intent)
        }.onSuccess {
            return true
        }
        return super.handle(context, intent)
    }
}
