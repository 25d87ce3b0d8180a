/*
 * Recognises a questionnaire push whose native extra equals "Questionnaire" and whose
 * Questionnaire extra is a JSON object with title and url fields. It dispatches that parsed object
 * as PushType.Questionnaire, with the message extra as the message. Blank or non-matching values
 * and JSON lacking either field give false, and missing extras go to the base handler.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

class QuestionnairePushHandler : BaseServerPushHandler() {

    companion object {
        const val TAG = "QuestionnaireHandler"

        // サーバーPUSHから受け取るキー
        const val NATIVE_KEY = "native"
        const val QUESTIONNAIRE_KEY = "Questionnaire"
    }

    override fun handle(context: Context, intent: Intent): Boolean {

        // アンケートに必要なデータを取得
        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return super.handle(context, intent)
        }

        runCatching {
            val native = extras.getString(NATIVE_KEY)

            // サーバーPUSHからの値で変数にセット
            val questionnaire = extras.getString(QUESTIONNAIRE_KEY)
            val message = intent.getStringExtra(messageKey)

            // アンケートのプッシュでなければ処理しない
            if (native.isNullOrBlank() ||questionnaire.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ アンケートのサーバーPUSHではない")
                return false
            }

            // native is compared with the value of QUESTIONNAIRE_KEY, so the key name doubles as
            // the expected marker; the match is case-sensitive.
            if (native == QUESTIONNAIRE_KEY) {
                val qJSON = JSONObject(questionnaire)
                // フォーマットが想定通りでなければNGなので処理しない
                if (!qJSON.has("title") || !qJSON.has("url")) {
                    Log.e(TAG, "@@@ アンケートサーバーPUSHの形式が不正")
                    return false
                }
                Log.d(TAG, "@@@ アンケートのサーバーPUSH通知のハンドリング開始")
                dispatchPush(context, intent, PushType.Questionnaire, message, qJSON)
            } else {
                Log.d(TAG, "@@@ アンケートのサーバーPUSHではない")
                return false
            }
            return true
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
        }
        // Also reached after an exception, such as a Questionnaire value that is not valid JSON,
        // because onFailure only logs and does not return.
        return super.handle(context, intent)
    }
}
