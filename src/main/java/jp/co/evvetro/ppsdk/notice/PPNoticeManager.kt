/*
 * Static entry points that an app's Firebase messaging callbacks and notification-tap handling
 * forward to; each goes through the controller singleton and logs when an SDK context is present.
 * onMessageReceived passes on only messages from the configured sender, and its Boolean tells the
 * caller whether the SDK accepted the message. onNoticeClick accepts tap intents only by their
 * action in the same way. The deleted, sent and send-error callbacks only log.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.google.firebase.messaging.RemoteMessage
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

object PPNoticeManager {
    @JvmStatic
    fun onDeletedMessages() {
        // メッセージ削除IFログの出力
        (PP3NNoticeController.getInstance().mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知IF onDeletedMessages", null)
    }

    @JvmStatic
    fun onMessageReceived(context: Context, message: RemoteMessage): Boolean {
        // コントローラーを取得
        val controller: PP3NNoticeController = PP3NNoticeController.getInstance()

        // 送信元アドレスを取得
        val from: String? = message.from

        // Firebase sender ID と比較用プレフィックスを取得
        val firebaseSenderId: String = controller.mSdkContext?.appSettingAccessor?.firebaseSenderID ?: ""
        // A message is accepted when from equals the sender ID or starts with this prefix; with
        // sender ID "123", "123" and "/topics/123_news" match but "/topics/news" does not. A
        // matching message with an empty data map still returns true, without reaching the
        // controller.
        val topicPrefix: String = "/topics/${firebaseSenderId}_"

        // 送信元アドレスがありかつ
        // Firebase sender ID と比較用プレフィックスのいずれかが一致する場合のみ以降の処理を続行する
        if (!TextUtils.isEmpty(from) && (((from).equals(firebaseSenderId)) || from!!.startsWith(topicPrefix))) {
            // 対象データが無い場合は以降の処理を行わずそのまま戻る
            if (message.data.isEmpty()) return true

            // メッセージ受信IFログの出力
            (controller.mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知IF onMessageReceived", null)

            // コントローラーのメッセージ受信処理をコール
            controller.onMessageReceived(message)

            // 正常終了
            return true
        }

        // Reached when from is null, empty or belongs to another sender; the message is left for
        // the caller to handle.
        return false
    }

    @JvmStatic
    fun onMessageSent(msgId: String) {
        // メッセージ送信IFログの出力
        (PP3NNoticeController.getInstance().mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知IF onMessageSent[$msgId]", null)
    }

    /**
     * 新しいトークンを生成した時の処理
     */
    @JvmStatic
    fun onNewToken() {
        // コントローラーを取得
        val controller = PP3NNoticeController.getInstance()

        // トークン生成IFログの出力
        (controller.mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知IF onNewToken", null)

        // コントローラーのトークン生成処理をコール
        controller.onNewToken()
    }

    /**
     * Only an intent whose action is exactly the SDK's click action is forwarded; a null intent or
     * any other action returns false and is not touched.
     */
    @JvmStatic
    fun onNoticeClick(intent: Intent?): Boolean {
        // 空では処理できないため、何もしない
        if (intent == null) return false

        // 受け取ったアクションが、通知クラスからのタップのアクションでない場合は、処理を行わない
        if ("jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK".equals(intent.action).not()) return false

        // 通知クラスからのタップイベントをコール
        PP3NNoticeController.getInstance().callNotificationClick(intent)
        // True tells the caller that the intent was consumed by the SDK.
        return true
    }

    @JvmStatic
    fun onSendError(msgId: String, exception: Exception) {
        // メッセージ送信エラーIFログの出力
        (PP3NNoticeController.getInstance().mSdkContext?.debugLogGenerator)?.generateDebugLog("error", "通知IF onSendError[$msgId : $exception]", null)
    }
}
