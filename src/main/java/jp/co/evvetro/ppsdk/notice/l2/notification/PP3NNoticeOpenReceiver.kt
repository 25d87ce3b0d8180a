/*
 * Handles the broadcast sent when a notification is tapped. It logs the tap, checks the intent for
 * the PP3 flag, copies the notice fields into a new intent and enqueues it to PP3NNoticeService as
 * a doNoticeTap job. The SDK context comes from the PP3NNoticeController singleton, so nothing is
 * enqueued while that context is unset. Exceptions are caught and ignored, so a malformed intent
 * ends processing without a crash.
 */
package jp.co.evvetro.ppsdk.notice.l2.notification

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import jp.co.evvetro.ppsdk.notice.PP3NNoticeService
import jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeController

/**
 * 通知をTAPした場合の処理
 * 以後、PP3サービスを動かす。
 */


class PP3NNoticeOpenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {

        if (intent == null) {
            return
        }

        // The outer try also covers the first log call, which the inner try does not reach.
        try {
            PP3NNoticeController
                .getInstance()
                .mSdkContext
                ?.debugLogGenerator
                ?.generateDebugLog("debug", "通知クリック検知", null)

            try {
                //PP3が生成したPUSH通知かどうかチェックしてから処理を実施する
                val isPp3NoticePush = intent.getBooleanExtra("pp3_notification_flg", false)
                if (!isPp3NoticePush) {
                    PP3NNoticeController
                        .getInstance()
                        .mSdkContext
                        ?.debugLogGenerator
                        ?.generateDebugLog("debug",
                            "通知クリック検知処理中断(PP3以外の通知)",
                            null)
                } else {
                    val notificationId = intent.getStringExtra("notification_id")
                    val notificationTitle = intent.getStringExtra("notification_title")
                    val notificationMessage = intent.getStringExtra("notification_message")
                    val notificationUrl = intent.getStringExtra("notification_url")
                    val triggerKind = intent.getStringExtra("trigger_kind")
                    // Missing integer extras become -1, while missing string extras stay null and
                    // are passed on as null.
                    val triggerId = intent.getIntExtra("trigger_id", -1)
                    val triggerTagId = intent.getIntExtra("trigger_tag_id", -1)
                    val triggerEvent = intent.getStringExtra("trigger_event")
                    // This is null when the controller has no SDK context; the service intent is
                    // still built but is dropped at the check below.
                    val appContext = PP3NNoticeController.getInstance().mSdkContext?.applicationContext
                    val propIntent = Intent(appContext, PP3NNoticeService::class.java)
                    propIntent.putExtra("noticeServiceProcKind", "doNoticeTap")
                    propIntent.putExtra("notification_id", notificationId)
                    propIntent.putExtra("notification_title", notificationTitle)
                    propIntent.putExtra("notification_message", notificationMessage)
                    propIntent.putExtra("notification_url", notificationUrl)
                    propIntent.putExtra("trigger_kind", triggerKind)
                    propIntent.putExtra("trigger_id", triggerId)
                    propIntent.putExtra("trigger_tag_id", triggerTagId)
                    propIntent.putExtra("trigger_event", triggerEvent)
                    if (appContext != null) {
                        // Job id 1 is shared by every tap, so all tap work for this service is
                        // queued under the same id.
                        JobIntentService.enqueueWork(
                            appContext,
                            PP3NNoticeService::class.java,
                            1,
                            propIntent)
                    }
                }
            } catch (e: Exception) {
                // 処理失敗時は何もしない
            }
        } catch (e: Exception) {
            // 処理失敗時は何もしない
        }
    }

}
