/*
 * Base broadcast receiver that the app subclasses to decide how notifications are shown and
 * opened. onReceive reads the "messageType" extra, rebuilds a PPNotice from the intent extras, and
 * calls the matching abstract hook. It turns the hook's Boolean into resultCode: DISPLAY_REQUIRED
 * or NO_DISPLAY_REQUIRED for a push, URL_NOT_IGNORE or URL_IGNORE for a tap. The result code
 * reaches the sender only when the broadcast is ordered.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 通知イベントレシーバー
 */
abstract class PPNoticeReceiver : BroadcastReceiver() {

    /**
     * Both result pairs use 0 to mean show or open and -1 to mean suppress or ignore; the sender
     * reads these numbers back from resultCode.
     */
    companion object {
        /** メッセージ確認アクション */
        const val PP_CHECK_MESSAGE_ACTION = "jp.evvetro.ppsdk3.android.notice.message"

        /** 通知URL無視設定：通知URLを無視する */
        const val URL_IGNORE :Int = -1
        /** 通知URL無視設定：通知URLを無視しない */
        const val URL_NOT_IGNORE :Int = 0

        /** 通知表示設定：通知の表示が必要 */
        const val DISPLAY_REQUIRED :Int = 0
        /** 通知表示設定：通知の表示が不要 */
        const val NO_DISPLAY_REQUIRED :Int = -1
    }

    /**
     * 通知配信時の処理
     *
     * @param  context       有効コンテキスト
     * @param  notice        通知情報
     * @param  channel       通知チャンネル
     * @return true：通知を表示する, false：通知を表示しない
     */
    abstract fun noticeWillPush(context: Context?, notice: PPNotice, channel: String?): Boolean

    /**
     * 通知タップ時の処理
     *
     * @param  context       有効コンテキスト
     * @param  notice        通知情報
     * @return true：通知のURLを開く, false：通知のURLを開かない
     */
    abstract fun noticeDidClick(context: Context?, notice: PPNotice): Boolean

    /**
     * 各イベント発生時処理
     *
     * @param  context 有効コンテキスト
     * @param  intent  呼出インテント/payload
     */
    override
    /**
     * Runs on the main thread, so the subclass hooks it calls should return quickly.
     */
    fun onReceive(context: Context?, intent: Intent?) {
        // intentがない場合は処理を行わない
        if (intent == null) return

        // intentにメッセージ種別がない場合は処理を行わない
        val messageType = intent.getStringExtra("messageType")
        // A missing type ends processing with resultCode left unchanged, and so does an unknown
        // type in the when below.
        if (messageType == null) return

        // A type string must match one of the two branch labels exactly.
        when (messageType) {
            // 通知配信時の処理
            "onNotificationWillPush" -> {
                // インテントから通知情報を組み立てる
                val notice = PPNotice()
                notice.id       = intent.getStringExtra("notification_id")
                notice.title    = intent.getStringExtra("notification_title")
                notice.message  = intent.getStringExtra("notification_message")
                notice.data     = intent.getStringExtra("notification_data")
                notice.url      = intent.getStringExtra("notification_url")
                // The time text is read as "yyyy-MM-dd HH:mm:ss" with Locale.US, so the digit
                // format does not follow the device language. It is taken in the device's default
                // time zone. Null or empty text gives null, and so does text that cannot be
                // parsed, through the caught ParseException. Trailing characters after a valid
                // date are ignored.
                var strPushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
                notice.pushStart = try {
                    if (TextUtils.isEmpty(strPushStart)) null else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(strPushStart)
                } catch (e: ParseException){
                    null
                }
                // The end time follows the same format and null rules as the start time.
                var strPushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")
                notice.pushEnd = try {
                    if (TextUtils.isEmpty(strPushEnd)) null else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(strPushEnd)
                } catch (e: ParseException){
                    null
                }

                // ユーザー通知処理へ
                resultCode = if(noticeWillPush(context = context, notice = notice, channel = intent.getStringExtra("notification_ch"))) DISPLAY_REQUIRED else NO_DISPLAY_REQUIRED
            }
            // 通知タップ時の処理
            "onNotificationDidTap" -> {
                // インテントから通知情報を組み立てる
                val notice = PPNotice()
                // Unlike the push branch, the tap branch does not read notification_data or
                // notification_ch, so notice.data is not set from the intent here.
                notice.id       = intent.getStringExtra("notification_id")
                notice.title    = intent.getStringExtra("notification_title")
                notice.message  = intent.getStringExtra("notification_message")
                notice.url      = intent.getStringExtra("notification_url")
                // The condition is written the other way round but gives the same result as the
                // push branch: non-empty text is parsed, and anything else becomes null.
                var strPushStart = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
                notice.pushStart = try {
                    if (!TextUtils.isEmpty(strPushStart)) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(strPushStart) else null
                } catch (e: ParseException){
                    null
                }
                var strPushEnd = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")
                notice.pushEnd = try {
                    if (!TextUtils.isEmpty(strPushEnd)) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(strPushEnd) else null
                } catch (e: ParseException){
                    null
                }

                // ユーザー通知処理へ
                resultCode = if(noticeDidClick(context, notice)) URL_NOT_IGNORE else URL_IGNORE
            }
        }
    }
}
