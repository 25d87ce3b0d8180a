/*
 * Runs the SDK's push notification handling. init builds a NoticeContext, registers two background
 * tasks with the task manager and starts a dedicated handler thread; incoming messages, new tokens
 * and click intents are then processed on that thread. updateState passes state updates on to the
 * sub-components and watches the notice-enabled flag, fetching and storing a device token when it
 * turns on and clearing it when it turns off. Token writes through updateDeviceToken are
 * serialized on a shared lock. A click records an event, offers the tap to the app through an
 * ordered broadcast and waits for the answer, then opens the notification URL if the app did not
 * handle it.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CBaseTask
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.util.DeviceTokenHelper

/**
 * The constructor is private, so callers get the one shared instance from getInstance in the
 * companion.
 */
@ExperimentalUnsignedTypes
class PP3NNoticeController private constructor() {
    
    companion object {
        /**
         * Name of the long-lived thread behind mNoticeControllerHandler.
         */
        private const val NOTICE_CONTROLLER_THREAD_NAME = "PPSDK3N:NoticeController"
        /**
         * Name of the short-lived thread that receives the ordered broadcast result during click
         * handling.
         */
        const val NOTICE_CLICK_CHECK_WAIT = "PPSDK3N:NoticeController_ClickCheckWait"
        const val ACTION_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK"
        const val DEVICE_TOKEN_UPDATE_TIME_KEY = "device_token_update_time"
        /**
         * Interval in seconds; UpdateDeviceTokenTask multiplies it by 1000 to compare against a
         * millisecond difference.
         */
        const val DEVICE_TOKEN_UPDATE_INTERVAL = 86400 // 60 * 60 * 24
        private var instance: PP3NNoticeController? = null
        /**
         * Lock used by updateDeviceToken so token fetch-and-store calls from the task and from
         * updateState do not interleave.
         */
        private val syncObj: Any = Object()

        /**
         * Creates the controller on the first call and returns that same object on later calls.
         */
        fun getInstance(): PP3NNoticeController {
            if (instance == null) {
                instance = PP3NNoticeController()
            }
            return instance!!
        }
    }

    var mSdkContext: PP3CSDKContextIF? = null
    var mNoticeContext: NoticeContext? = null
    private var mDeleteNoticeEventTask: DeleteNoticeEventTask? = null
    private var mUpdateDeviceTokenTask: UpdateDeviceTokenTask? = null
    private var mNoticeControllerThread:HandlerThread? = null
    private var mNoticeControllerHandler:Handler? = null
    /**
     * Last notice-enabled value seen by updateState; it starts false, so the first update that
     * reports enabled counts as a switch-on and fetches a token.
     */
    private var oldState:Boolean = false

    fun init(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        mNoticeContext = NoticeContext(sdkContext)
        if (mSdkContext != null) {
            // UpdateDeviceTokenTask receives this controller so it can call the private
            // updateDeviceToken.
            mDeleteNoticeEventTask = DeleteNoticeEventTask("PP3NNoticeController_DeleteNoticeEventTask", mSdkContext!!, mNoticeContext!!)
            mUpdateDeviceTokenTask = UpdateDeviceTokenTask("PP3NNoticeController_UpdateDeviceTokenTask", mSdkContext!!, mNoticeContext!!,this)
            mSdkContext?.taskManager?.addTask(mDeleteNoticeEventTask!!, false)
            mSdkContext?.taskManager?.addTask(mUpdateDeviceTokenTask!!, false)
        }

        // Makes the notice context reachable from the SDK context for other components.
        mSdkContext?.setNoticeContext(mNoticeContext)

        // 通知制御用スレッドを作成
        mNoticeControllerThread = HandlerThread(NOTICE_CONTROLLER_THREAD_NAME).apply {
            start()
            // Handler bound to the new thread's looper; work posted here runs one item at a time,
            // in posting order.
            mNoticeControllerHandler = Handler(looper)
        }
    }

    fun updateState(sdkThread: HandlerThread) {
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug","通知制御 状態更新",null)
        mNoticeContext?.noticeLogGenerator?.updateState(sdkThread)
        mNoticeContext?.frequencyController?.updateState(sdkThread)
        mNoticeContext?.notificationProcManager?.updateState(sdkThread)
        mNoticeContext?.noticeResourceManager?.updateState(sdkThread)

        // If the state cannot be read, this returns before oldState is touched, so the next
        // readable update still sees the old value.
        val currentState = mNoticeContext?.noticeStateAccessor?.noticeState ?: return

        // Only transitions act: false to true posts a token refresh, true to false posts a token
        // clear, and an unchanged value posts nothing.
        if (!oldState && currentState) {
            // A thread without a looper returns here, which also skips updating oldState.
            Handler(sdkThread.looper ?: return).post {
                try {
                    mSdkContext?.let {
                        updateDeviceToken(it)   // 通知が有効になった時のデバイストークン更新
                    }
                } catch (e: Exception) {
                    // エラー時は何もしない
                }
            }
        } else if (oldState && !currentState) {
            Handler(sdkThread.looper ?: return).post {
                try {
                    mSdkContext?.userDataManager?.setDeviceToken(null)
                } catch (e: Exception) {
                    // エラー時は何もしない
                }
            }
        }

        oldState = currentState
    }

    /**
     * Messages are processed on the controller thread and dropped when the notice state is false
     * or unavailable.
     */
    fun onMessageReceived(message: RemoteMessage) {
        mNoticeControllerHandler?.post {
            try {
                val state = mNoticeContext?.noticeStateAccessor?.noticeState ?: false
                if (state) {
                    mNoticeContext?.notificationProcManager?.onRemotePushNotification(message)
                }
            } catch (e: Exception) {
                // エラー時は何もしない
            }
        }
    }

    /**
     * The enabled check runs on the caller's thread; the token fetch runs later on the controller
     * thread.
     */
    fun onNewToken() {
        val state = mNoticeContext?.noticeStateAccessor?.noticeState ?: false
        if (!state) {
            return
        }

        if (mSdkContext != null) {
            mNoticeControllerHandler?.post {
                try {
                    val deviceToken = DeviceTokenHelper.getDeviceToken(mSdkContext!!.applicationContext, mSdkContext!!)
                    // A result equal to "device_token_error" is treated as failure and is not
                    // stored, leaving the previous token in place.
                    if ("device_token_error" != deviceToken) {
                        mSdkContext?.userDataManager?.setDeviceToken(deviceToken)
                    }
                } catch (e: Exception) {
                    // エラー時は何もしない
                }
            }
        }
    }

    /**
     * Returns false on the error result and true after the token is stored; the task uses this to
     * decide whether to save a timestamp.
     */
    private fun updateDeviceToken(context: PP3CSDKContextIF):Boolean {
        synchronized(syncObj) {
            val token = DeviceTokenHelper.getDeviceToken(context.applicationContext, context)
            if ("device_token_error" == token) {
                return false
            }
            context.userDataManager.setDeviceToken(token)
        }
        return true
    }

    class UpdateDeviceTokenTask(taskId: String, val sdkContext: PP3CSDKContextIF, val noticeContext: NoticeContext, val noticeController: PP3NNoticeController) : PP3CBaseTask(taskId) {

        /**
         * Returns 0 when it skips the work because notices are disabled or the interval has not
         * passed, and 1 otherwise, including when an exception was swallowed.
         */
        override fun doTask(context: Context): Int {
            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug",
                    "デバイストークン更新タスク開始",null)
                // 通知ライブラリ有効チェック
                val state = noticeContext.noticeStateAccessor.noticeState
                if (!state) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug",
                        "デバイストークン更新タスク中断(ステータス)",null)
                    return 0
                }

                // 前回デバイストークン更新時間
                val offsetSeconds = PP3NNoticeController.DEVICE_TOKEN_UPDATE_INTERVAL.toLong()
                // Current epoch milliseconds; the UTC calendar does not change this value.
                val target = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US).time.time
                // 0 means no successful update has been recorded yet.
                val before = sdkContext.sharePreferenceAccessor.getLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, 0)
                val interval = target - before
                // The interval in seconds can be overridden through remote config and falls back
                // to 86400.
                val dur: Int = sdkContext.remoteConfigAccessor.getValue("debug.userlog_create_interval",
                    Int::class.java,offsetSeconds.toInt())?: offsetSeconds.toInt()
                // 前回更新からインターバル内ならスキップ
                if (before != 0L && target > before && interval < dur * 1000L) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug",
                        "デバイストークン更新タスク中断(インターバル内[${interval} < ${offsetSeconds}])",null)
                    return 0
                }
                // The timestamp is saved only on success, so a failed fetch is tried again on the
                // next run.
                if (noticeController.updateDeviceToken(sdkContext)) {
                    sdkContext.sharePreferenceAccessor.putLong(PP3NNoticeController.DEVICE_TOKEN_UPDATE_TIME_KEY, target)
                }

                sdkContext.debugLogGenerator.generateDebugLog("debug",
                    "デバイストークン更新タスク終了",null)

            } catch (e: Exception) {
                // エラー時は何もしない
            }
            return 1
        }

    }

    class DeleteNoticeEventTask(taskId: String, val sdkContext: PP3CSDKContextIF, val noticeContext: NoticeContext) : PP3CBaseTask(taskId) {
        override fun doTask(context: Context): Int {
            try {
                sdkContext.debugLogGenerator.generateDebugLog("debug",
                    "期限切れ通知イベント削除タスク開始",null)
                // 通知ライブラリ有効チェック
                val state = noticeContext.noticeStateAccessor.noticeState
                if (!state) {
                    sdkContext.debugLogGenerator.generateDebugLog("debug",
                        "期限切れ通知イベント削除タスク中断(ステータス)",null)
                    return 0
                }

                // 2年前
                val day = Calendar.getInstance()
                day.time = Date()
                // The cutoff is this moment two years earlier.
                day.add(Calendar.YEAR, -2)
                val formatter = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                // The cutoff is formatted as a UTC string in the pattern above and passed to
                // deleteNoticeEventDataBeforeTime.
                val before = formatter.format(day.time)
                val dbAccessor = noticeContext.noticeEventDBAccessor
                dbAccessor.deleteNoticeEventDataBeforeTime(before)
                sdkContext.debugLogGenerator.generateDebugLog("debug",
                    "期限切れ通知イベント削除タスク終了",null)
            } catch (e: Exception) {
                // エラー時は何もしない
            }
            return 1
        }
    }

    /**
     * Blocks the calling thread until the ordered broadcast finishes; callNotificationClick runs
     * it on the controller thread.
     */
    fun onNotificationClick(intent: Intent) {
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug",
            "通知制御 通知クリック処理開始",null)
        // 各種パラメータ取得
        val link = intent.getStringExtra("notification_url")
        val triggerKind = intent.getStringExtra("trigger_kind")
        // Integer extras default to -1 when they are missing.
        val triggerId = intent.getIntExtra("trigger_id",-1)
        val triggerTagId = intent.getIntExtra("trigger_tag_id",-1)
        val triggerEvent = intent.getStringExtra("trigger_event")

        // クリックイベント登録
        val entity = PP3NNoticeEventDBEntity()
        val noticeId = intent.getStringExtra("notification_id")
        if (noticeId != null) {
            // A non-numeric id makes parseInt throw; from callNotificationClick, that exception is
            // caught and the click is dropped.
            entity.setNoticeID(Integer.parseInt(noticeId))
        }
        val noticeTitle = intent.getStringExtra("notification_title")
        val noticeMessage = intent.getStringExtra("notification_message")
        entity.setNoticeAction("click")
        // key is null when no notice context exists, and then no click log is written.
        val key = mNoticeContext?.noticeEventDBAccessor?.registerNoticeEventData(entity)

        val start = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushStart")
        val end = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.pushEnd")

        val noticeClickCheckReceiver = NoticeClickCheckReceiver()
        val intentSend = Intent("jp.evvetro.ppsdk3.android.notice.message").apply {
            putExtra("messageType", "onNotificationDidTap")
            putExtra("notification_id", noticeId)
            putExtra("notification_title", noticeTitle)
            putExtra("notification_message", noticeMessage)
            putExtra("notification_url", link)
            putExtra("trigger_kind", triggerKind)
            putExtra("trigger_id", triggerId)
            putExtra("trigger_tag_id", triggerTagId)
            putExtra("trigger_event", triggerEvent)
            putExtra("jp.evvetro.ppsdk3.android.notice.pushStart", start)
            putExtra("jp.evvetro.ppsdk3.android.notice.pushEnd", end)
        }
        // Limiting the broadcast to the app's own package keeps it within the app.
        if (mSdkContext != null) {
            intentSend.`package` = mSdkContext!!.applicationContext.packageName
        }

        // A separate thread is needed because this thread blocks on the latch; delivering the
        // final receiver here would never release it.
        val noticeClickCheckHandlerThread = HandlerThread(NOTICE_CLICK_CHECK_WAIT).also { handlerThread ->
            handlerThread.start()
        }
        val handler = Handler(noticeClickCheckHandlerThread.looper)
        // アプリ側でクリックが処理されたかを確認
        mSdkContext?.applicationContext?.sendOrderedBroadcast(intentSend, null,noticeClickCheckReceiver, handler, Activity.RESULT_FIRST_USER, null, null)

        noticeClickCheckReceiver.resultLatch.await()
        // The wait thread is only needed for this single result and is quit once it arrives.
        noticeClickCheckHandlerThread.quit()
        if (!noticeClickCheckReceiver.handledByApp) {
            // The SDK opens the link itself only when the app did not claim the tap; NEW_TASK is
            // needed to start an activity from a non-activity context.
            if (link != null) {
                try {
                    val uri = Uri.parse(link)
                    val activityIntent = Intent(Intent.ACTION_VIEW, uri)
                    activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    mSdkContext?.applicationContext?.startActivity(activityIntent)
                } catch (e: Exception) {
                }
            }
        }
        // The log records whether the SDK itself handled the click, which is true when the app did
        // not.
        key?.let { mNoticeContext?.noticeLogGenerator?.createNoticeClickLog(intent, !noticeClickCheckReceiver.handledByApp) }
        mSdkContext?.debugLogGenerator?.generateDebugLog("debug",
            "通知制御 通知クリック処理終了",null)
    }

    class NoticeClickCheckReceiver : BroadcastReceiver() {
        val resultLatch = CountDownLatch(1)
        var handledByApp = false

        override fun onReceive(context: Context?, intent: Intent?) {
            // Any final result code other than RESULT_OK leaves handledByApp false; the latch is
            // released either way.
            if (resultCode == Activity.RESULT_OK) {
                handledByApp = true
            }
            resultLatch.countDown()
        }
    }

    /**
     * Does nothing below Android 12. Repeated action ids are skipped: for ids A, A, B, only the
     * first A and then B are processed.
     */
    fun callNotificationClick(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mNoticeControllerHandler?.post {
                try {
                    val actionId = intent.getStringExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id")
                    // An empty string is returned when no action id has been stored yet.
                    val currentActionId = mSdkContext?.sharePreferenceAccessor?.getString("jp.evvetro.ppsdk3.android.notice.notification_action_id", "")
                    // actionIDチェック(同一actionIDはクリック処理をスキップする)
                    if (actionId != currentActionId) {
                        mSdkContext?.sharePreferenceAccessor?.putString("jp.evvetro.ppsdk3.android.notice.notification_action_id", actionId)
                        onNotificationClick(intent)
                    }
                } catch (e: Exception) {
                    // エラー時は何もしない
                }
            }
        }
    }

}
