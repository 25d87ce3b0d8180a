// Stand-in for the push/geo SDK's notice engine (missing): its state, the notice event rows (SQLite)
// and the notification of a pushed notice; its log, frequency and resource parts are plain.
package jp.co.evvetro.ppsdk.notice.l2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.notice.PPNoticeReceiver
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNoticeEventDBEntity
import jp.co.evvetro.ppsdk.notice.interfaces.PP3NNotificationProcManagerIF
import jp.co.evvetro.ppsdk.notice.l2.notification.PP3NNoticeOpenReceiver

class NoticeContext(sdkContext: PP3CSDKContextIF) {
    val noticeLogGenerator = PlainNoticePart("noticeLogGenerator")
    val frequencyController = PlainNoticePart("frequencyController")
    val noticeResourceManager = PlainNoticePart("noticeResourceManager")
    val noticeStateAccessor = NoticeStateAccessor(sdkContext)
    val noticeEventDBAccessor = NoticeEventDBAccessor(sdkContext)
    val notificationProcManager: PP3NNotificationProcManagerIF = NotificationProcManager(sdkContext)
}

class PlainNoticePart(private val name: String) {
    fun updateState(sdkThread: HandlerThread) {}
    fun createNoticeClickLog(intent: Intent, opened: Boolean) {
        Log.d("PPSDK3N", "$name: click ${intent.getStringExtra("notification_id")} opened:$opened (plain)")
    }
}

/** Notices work while the SDK works and its notice service is on. */
class NoticeStateAccessor(private val sdkContext: PP3CSDKContextIF) {
    val noticeState: Boolean
        get() = sdkContext.appSettingAccessor.ppsdkStart && sdkContext.appSettingAccessor.noticeStart
}

/** Notice events, one row each, with the time (UTC, yyyy/MM/dd HH:mm:ss.SSS) they were recorded. */
class NoticeEventDBAccessor(private val sdkContext: PP3CSDKContextIF) {
    private val helper by lazy {
        object : SQLiteOpenHelper(sdkContext.applicationContext, "ppsdk3_notice.ppdb", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                db.execSQL("CREATE TABLE notice_event (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "notice_id INTEGER, notice_action TEXT, event_time TEXT)")
            }

            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    /** Returns the row's key, null if it could not be stored. */
    fun registerNoticeEventData(entity: PP3NNoticeEventDBEntity): Long? {
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val values = ContentValues().apply {
            put("notice_id", entity.noticeID)
            put("notice_action", entity.noticeAction)
            put("event_time", format.format(Date()))
        }
        return helper.writableDatabase.insert("notice_event", null, values).takeIf { it != -1L }
    }

    fun deleteNoticeEventDataBeforeTime(time: String): Int =
        helper.writableDatabase.delete("notice_event", "event_time < ?", arrayOf(time))
}

/**
 * A pushed notice is offered to the app's PPNoticeReceiver (ordered broadcast, "onNotificationWillPush")
 * and posted unless the app declines. Its tap goes to PPSDKNotificationTopActivity's action from
 * API 31, to PP3NNoticeOpenReceiver before.
 */
class NotificationProcManager(private val sdkContext: PP3CSDKContextIF) : PP3NNotificationProcManagerIF {
    companion object {
        const val CHANNEL_ID = "jp.evvetro.ppsdk3.android.notice.ChannelId"
        private val FIELDS = listOf("notification_id", "notification_title", "notification_message",
            "notification_data", "notification_url")
    }

    override fun updateState(sdkThread: HandlerThread) {}

    override fun onRemotePushNotification(message: RemoteMessage) {
        val context = sdkContext.applicationContext
        val extras = Bundle()
        FIELDS.forEach { extras.putString(it, message.data[it]) }
        extras.putString("jp.evvetro.ppsdk3.android.notice.pushStart", message.data["push_start"])
        extras.putString("jp.evvetro.ppsdk3.android.notice.pushEnd", message.data["push_end"])
        val check = Intent(PPNoticeReceiver.PP_CHECK_MESSAGE_ACTION).setPackage(context.packageName)
            .putExtras(extras)
            .putExtra("messageType", "onNotificationWillPush")
            .putExtra("notification_ch", CHANNEL_ID)
        val result = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent?) {
                if (resultCode == PPNoticeReceiver.DISPLAY_REQUIRED) notify(context, extras)
            }
        }
        context.sendOrderedBroadcast(check, null, result, Handler(Looper.myLooper() ?: Looper.getMainLooper()),
            PPNoticeReceiver.DISPLAY_REQUIRED, null, null)
    }

    private fun notify(context: Context, extras: Bundle) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val label = try {
                sdkContext.appSettingAccessor.noticeLabel
            } catch (e: Exception) {
                context.applicationInfo.loadLabel(context.packageManager).toString() + "からのお知らせ"
            }
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, label, NotificationManager.IMPORTANCE_DEFAULT))
        }
        val id = extras.getString("notification_id")?.toIntOrNull() ?: (System.currentTimeMillis() and 0x7fffffff).toInt()
        val tap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val intent = Intent(PP3NNoticeController.ACTION_NOTICE_CLICK).setPackage(context.packageName).putExtras(extras)
                .putExtra("jp.evvetro.ppsdk3.android.notice.notification_action_id", UUID.randomUUID().toString())
            PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        } else {
            val intent = Intent(context, PP3NNoticeOpenReceiver::class.java).putExtras(extras)
                .putExtra("pp3_notification_flg", true)
            PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(sdkContext.appSettingAccessor.noticeIcon)
            .setContentTitle(extras.getString("notification_title"))
            .setContentText(extras.getString("notification_message"))
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        manager.notify(id, notification)
    }
}
