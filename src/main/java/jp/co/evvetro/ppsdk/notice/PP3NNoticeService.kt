/*
 * Runs notification work queued to this JobIntentService on its background worker. Each intent is
 * logged on entry and exit through the controller's SDK context. When the intent's processing-kind
 * extra equals DO_NOTICE_TAP, the whole intent goes to the controller's notification-click
 * handling. Any other kind, or a missing one, is only logged. The controller singleton is fetched
 * on every call, and logging is skipped when its SDK context or log generator is null.
 */
package jp.co.evvetro.ppsdk.notice

import android.content.Intent
import androidx.core.app.JobIntentService
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

class PP3NNoticeService : JobIntentService() {
    /**
     * The sender of a work intent sets NOTICE_SERVICE_PROC_KIND to DO_NOTICE_TAP to reach the tap
     * branch; the comparison is an exact string match.
     */
    companion object {
        /** 通知サービスの情報設定キー：サービス処理種別 */
        const val NOTICE_SERVICE_PROC_KIND    = "noticeServiceProcKind"

        /** 通知サービスの情報設定値：サービス処理種別：通知タップ */
        const val DO_NOTICE_TAP               = "doNoticeTap"
    }

    /**
     * サービス生成
     */
    override
    fun onCreate() {
        // 親をコール
        super.onCreate()
    }

    /**
     * サービス消滅
     */
    override
    fun onDestroy() {
        // 親をコール
        super.onDestroy()
    }

    /**
     * サービス処理本体
     *
     * @param  intent サービス呼出情報
     */
    override
    /**
     * JobIntentService calls this on a worker thread and handles queued intents one after another,
     * so a slow click handler delays the next queued intent.
     */
    fun onHandleWork(intent: Intent) {
        // コントローラーを取得
        val controller: PP3NNoticeController = PP3NNoticeController.getInstance()

        // サービス処理開始のログを出力
        (controller.mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知サービス処理開始 [intent:$intent]", null)

        // サービス処理種別毎に処理を続行
        when (intent.getStringExtra(NOTICE_SERVICE_PROC_KIND)) {
            // 通知タップ
            DO_NOTICE_TAP -> {
                // 通知情報を取得
                val notificationId:         String?  = intent.getStringExtra("notification_id")
                val notificationTitle:      String?  = intent.getStringExtra("notification_title")
                val notificationMessage:    String?  = intent.getStringExtra("notification_message")
                val notificationUrl:        String?  = intent.getStringExtra("notification_url")
                val triggerKind:            String?  = intent.getStringExtra("trigger_kind")
                val triggerId:              Int      = intent.getIntExtra   ("trigger_id",     -1)
                val triggerTagId:           Int      = intent.getIntExtra   ("trigger_tag_id", -1)
                val triggerEvent:           String?  = intent.getStringExtra("trigger_event")

                // タップ通知処理をコール
                controller.onNotificationClick(intent)
            }
        }

        // サービス処理終了のログを出力
        (controller.mSdkContext?.debugLogGenerator)?.generateDebugLog("debug", "通知サービス処理終了 [intent:$intent]", null)
    }
}
