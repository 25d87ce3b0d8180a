/*
 * Accepts any push that carries some message text, looking it up under messageKey, then rpr_body,
 * then gcmBodyKey. It dispatches the text as PushType.MessageOnly with a JSONObject holding the
 * title, the body and an optional rich picture URL. Only a message that is blank under all three
 * keys gives false. Any exception goes to the base handler, and a completed dispatch returns true
 * from inside runCatching.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

// メッセージのみのPUSH通知のハンドラー
class MessageOnlyPushHandler: BaseServerPushHandler() {

    companion object {
        const val TAG = "MsgOnlyHandler"
        // サーバーPUSHから受け取るキー
        const val URL_KEY = "url"
        const val TITLE_KEY = "rpr_title"
        const val BODY_KEY = "rpr_body"
        const val PICTURE_KEY = "rpr_picture"
        const val RICH_URL_KEY = "richUrl"
    }

    override fun handle(context: Context, intent: Intent): Boolean {

        // メッセージのみのプッシュ通知に必要なデータを取得
        runCatching {
            val title = intent.getStringExtra(TITLE_KEY)
            // メッセージのみの場合とリッチの場合のキーが違うので値を取得
            var message = intent.getStringExtra(messageKey)
            // Example: a blank messageKey value and rpr_body "Hello" give message "Hello";
            // gcmBodyKey is read only when both earlier keys are null or blank.
            if (message.isNullOrBlank()) {
                message = intent.getStringExtra(BODY_KEY)
            }
            // どちらもなければGCMの本文キーから取得
            if (message.isNullOrBlank()) {
                message = intent.getStringExtra(gcmBodyKey)
            }
            val body = intent.getStringExtra(BODY_KEY)
            Log.d(TAG, "@@@ メッセージ : msg : $message, body : $body, title : $title")
            Log.d(TAG, "@@@ メッセージ : intent : $intent")

            // メッセージのプッシュでなければ処理しない
            if (message.isNullOrBlank()) {
                Log.d(TAG, "@@@ メッセージが設定されていないので処理しない")
                return false
            }
            Log.d(TAG, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")
            // リッチのデータがあれば付加する
            var rich = ""
            if (intent.hasExtra(PICTURE_KEY)) {
                if (intent.getStringExtra(PICTURE_KEY) != "" && JSONObject(intent.getStringExtra(PICTURE_KEY) as String).has("url")) {
                    rich = JSONObject(intent.getStringExtra(PICTURE_KEY) as String)["url"].toString()
                }
            }
            val message4rich = JSONObject().apply {
                // A null title is not stored, because org.json's put removes the key when given a
                // null value.
                put(TITLE_KEY, title)
                put(BODY_KEY, message)
                // rich stays an empty string unless rpr_picture is JSON with a url field; invalid
                // JSON there throws and sends the push to the base handler.
                put(RICH_URL_KEY, rich)
            }
            Log.d(TAG, "@@@ メッセージのみのサーバーPUSH通知のハンドリング開始")
            dispatchPush(context, intent, PushType.MessageOnly, message.toString(), message4rich)
            return true
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            Log.d(TAG, "@@@ 処理せず")
            return super.handle(context, intent)
        }
        return super.handle(context, intent)
    }
}
