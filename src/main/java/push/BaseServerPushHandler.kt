/*
 * Builds and posts system notifications for incoming server pushes, or hands a push straight to
 * the running main activity. dispatchPush picks the path: if the app is in the foreground and an
 * activity is available, the push goes to the activity. Otherwise handlePush calls buildPushParams
 * to put together a JSON payload, and showNotification then calls createNotification. The
 * instance's createdAt timestamp is shared state: it becomes the payload's handler id and the
 * request code of the notification's PendingIntent.
 */
package push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import app.tracking.AppState
import app.tracking.ForegroundChecker
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.activity.DummyNotificationReceiverActivity
import jp.co.quarotia.activity.MainActivity
import org.json.JSONObject
import hk.co.akindo_quarotia.sushiroapp.R

abstract class BaseServerPushHandler : ServerPushHandler {
    companion object {
        private const val TAG = "BaseServerPushHandler"
        /**
         * This is a manifest meta-data key, and getDefaultChannelId reads it to get the channel id
         * used by both builders.
         */
        private val DEFAULT_CHANNEL_ID_KEY = "com.google.firebase.messaging.default_notification_channel_id"
        private const val NOTIFICATION_HANDLER_ID_KEY = "notification_handler_id"
        private const val NOTIFICATION_TYPE_KEY = "notification_typ"
        private const val NOTIFICATION_MESSAGE_KEY = "notification_message"
        private const val NOTIFICATION_PARAMS_KEY = "notification_params"
        private const val MESSAGE_KEY = "message"
        private const val RECEIVED_PUSH_DATA_KEY = "received_server_push_data"
        private const val GCM_BODY_KEY = "gcm.notification.body"
        /**
         * These public aliases let other code read or write payload and extra keys that match the
         * ones this class uses.
         */
        val handlerIdKey = NOTIFICATION_HANDLER_ID_KEY
        val messageKey = MESSAGE_KEY
        val notificationMessageKey = NOTIFICATION_MESSAGE_KEY
        val gcmBodyKey = GCM_BODY_KEY
        val receivedPushDataKey = RECEIVED_PUSH_DATA_KEY
    }
    /**
     * This is set once per instance. Two pushes handled by the same instance share the same
     * handler id and the same PendingIntent request code.
     */
    private val createdAt = System.currentTimeMillis()
    /**
     * The base class never claims an intent, so a subclass has to override this to take part in
     * routing.
     */
    override fun canHandle(context: Context, intent: Intent) = false

    /**
     * On API 26 and up, the default channel is created before each post, with high importance, a
     * badge, and public lockscreen visibility. Any failure, including a null extras bundle or a
     * missing JSON key, is logged and swallowed.
     */
    open fun showNotification(context: Context, intent: Intent, cachePrms: JSONObject) {
        try {
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(this.getDefaultChannelId(context), this.getDefaultChannelId(context), NotificationManager.IMPORTANCE_HIGH)
                channel.description = "description"
                channel.setShowBadge(true)
                channel.lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                notificationManager.createNotificationChannel(channel)
            }
            val tag = "GrowthPush" + context.packageName
            // The tag and id 1 stay the same for every post, so each new push replaces the
            // notification already shown instead of adding another one.
            notificationManager.notify(tag, 1, this.createNotification(context, intent.extras!!, cachePrms))
        } catch (e: Throwable) {
            Log.e(TAG, "error occured", e)
        }
    }

    open fun createNotification(context: Context, extras: Bundle, cachePrms: JSONObject): Notification {
        val packageManager = context.packageManager
        // If the application info lookup throws, these defaults remain: small icon 0 and an empty
        // title.
        var resourceId = 0
        var notificationTitle = ""
        var notificationText: CharSequence? = ""
        var enableSound = false

        try {
            val ai = packageManager.getApplicationInfo(context.packageName, 0)
            resourceId = R.drawable.push_ico
            notificationTitle = packageManager.getApplicationLabel(ai).toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }

        notificationText = extras.getString("message")
        // Falls back to the "rpr_body" extra only when "message" is missing or empty. If both are
        // empty, the text stays null or empty.
        if (notificationText == null || notificationText.isEmpty()) {
            val keyCampaign = "rpr_body"
            val bodyCampaign = extras.getString(keyCampaign, "")
            if (bodyCampaign.isNotEmpty()) {
                notificationText = bodyCampaign
            }
        }

        Log.d(TAG, "@@@ push type:" + cachePrms.getString(NOTIFICATION_TYPE_KEY))
        // For the Sfmc type, the title and text from the payload's params object replace the
        // earlier values. getString throws if "title" or "message" is missing, and the caller's
        // catch then drops the notification.
        if (cachePrms.getString(NOTIFICATION_TYPE_KEY) == PushType.Sfmc.key) {
            Log.d(TAG, "@@@ push type sfmc val get ")
            val jo = cachePrms.getJSONObject(NOTIFICATION_PARAMS_KEY)
            notificationTitle = jo.getString("title")
            notificationText = jo.getString("message")
            Log.d(TAG, "@@@ push type sfmc val get msg title:[" + notificationTitle + "], " + "msg:[" + notificationText + "] " + "" + "[" + cachePrms.getString(NOTIFICATION_MESSAGE_KEY) + "]")
        }

        if (extras.containsKey("sound")) {
            // toBoolean gives true only for "true" in any letter case. For example, "TRUE" turns
            // sound on, while "1", "yes" or a null value leave it off.
            enableSound = extras.getString("sound").toBoolean()
        }

        val notifyIntent = Intent(context, DummyNotificationReceiverActivity::class.java)
        // Tapping the notification starts the receiver activity. It gets the original extras plus
        // the serialized payload under received_server_push_data.
        notifyIntent.putExtras(extras)
        notifyIntent.putExtra(RECEIVED_PUSH_DATA_KEY, cachePrms.toString())

        notifyIntent.action = Intent.ACTION_SEND
        notifyIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP
        // FLAG_UPDATE_CURRENT with the request code taken from createdAt means a later push from
        // the same instance overwrites the extras of the existing PendingIntent.
        val notifyPendingIntent = PendingIntent.getActivity(context, createdAt.toInt(), notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationBuilder = Notification.Builder(context, this.getDefaultChannelId(context))
            notificationBuilder.setTicker(notificationTitle)
            notificationBuilder.setSmallIcon(resourceId)
            notificationBuilder.setLargeIcon(
                Icon.createWithResource(
                    context,
                    R.drawable.ic_launcer
                )
            )
            notificationBuilder.setContentTitle(notificationTitle)
            notificationBuilder.setContentText(notificationText)
            notificationBuilder.setContentIntent(notifyPendingIntent)
            notificationBuilder.setWhen(System.currentTimeMillis())
            notificationBuilder.setAutoCancel(true)
            // Sound needs both the "sound" extra and a granted VIBRATE permission. When both are
            // present, a separate "cid" channel with lights, vibration and the default
            // notification sound is created, and the builder moves onto it.
            if (enableSound && ContextCompat.checkSelfPermission(context, "android.permission.VIBRATE") == PackageManager.PERMISSION_GRANTED) {
                val channelId = "cid"
                val channelName = "name"
                val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
                channel.enableLights(true)
                channel.enableVibration(true)
                notificationBuilder.setChannelId(channelId)
                val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                val audioAttributes = AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build()
                channel.setSound(soundUri, audioAttributes)
                (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
            }
            return notificationBuilder.build()
        } else {
            // Before API 26, the compat builder is used, with the same title, text, intent and
            // auto-cancel settings.
            val mBuilder: NotificationCompat.Builder = NotificationCompat.Builder(context, this.getDefaultChannelId(context))
            mBuilder.setTicker(notificationTitle)
            mBuilder.setSmallIcon(resourceId)
            // If the bitmap fails to decode, the error is ignored and the notification is built
            // without a large icon.
            try {
                mBuilder.setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_launcer))
            } catch (throwable: Throwable) {
            }
            mBuilder.setContentTitle(notificationTitle)
            mBuilder.setContentText(notificationText)
            mBuilder.setContentIntent(notifyPendingIntent)
            mBuilder.setWhen(System.currentTimeMillis())
            mBuilder.setAutoCancel(true)
            if (enableSound) {
                val permissionStatus = ContextCompat.checkSelfPermission(context, "android.permission.VIBRATE")
                if (permissionStatus == PackageManager.PERMISSION_GRANTED) {
                    mBuilder.setDefaults(7)
                }
            }
            return mBuilder.build()
        }
    }

    /**
     * The payload holds the push type key, the handler id, the message and the raw params. The
     * message comes from the extras' "message" key. If that is empty and the type is Sfmc, it
     * comes from pushParams' "message" instead. For example, a non-Sfmc push with no message
     * stores "".
     */
    fun buildPushParams(intent: Intent, pushType: PushType, pushParams: JSONObject): JSONObject {
        val jsonObject = JSONObject()
        jsonObject.put(NOTIFICATION_TYPE_KEY, pushType.key)
        jsonObject.put(NOTIFICATION_HANDLER_ID_KEY, this.createdAt.toString())
        val bodyCampaign = intent.extras!!.getString(MESSAGE_KEY, "")
        var finalBodyCampaign = bodyCampaign
        if (bodyCampaign == "") {
            if (pushType == PushType.Sfmc) {
                finalBodyCampaign = pushParams.getString("message")
            }
        }
        jsonObject.put(NOTIFICATION_MESSAGE_KEY, finalBodyCampaign)
        jsonObject.put(NOTIFICATION_PARAMS_KEY, pushParams)

        return jsonObject
    }

    fun handlePush(context: Context?, intent: Intent?, pushType: PushType, pushParams: JSONObject) {
        // A null context, intent or extras bundle only logs an error, and no notification is
        // posted.
        if (context != null && intent != null && intent.extras != null) {
            val cachePrms = this.buildPushParams(intent, pushType, pushParams)
            Log.d(TAG, "@@@ generate server-push-params-for-bg:" + cachePrms)
            this.showNotification(context, intent, cachePrms)
        } else {
            Log.e(TAG, "cannot action cause context or intent or intent.extras is null")
        }
    }

    fun getDefaultChannelId(context: Context) = QuarotiaFlutterApplication.getMetaDataString(context, DEFAULT_CHANNEL_ID_KEY)

    /**
     * Returns null whenever the application context is not the app's own application class.
     */
    fun getMainActivity(context: Context) = if (context.applicationContext is QuarotiaFlutterApplication) {
        (context.applicationContext as QuarotiaFlutterApplication).currentMainActivity()
    } else {
        null
    }

    /**
     * msg is used only on the foreground path. The notification path gets its text from the intent
     * extras and jsonPrms.
     */
    open fun dispatchPush(context: Context, intent: Intent, pushType: PushType, msg: String, jsonPrms: JSONObject) {
        val activity = this.getMainActivity(context)
        if (this.isAppInForeground(context) && activity != null) {
            activity.dispatchServerPush(pushType, msg, jsonPrms)
        } else {
            this.handlePush(context, intent, pushType, jsonPrms)
        }
    }

    fun isAppInForeground(context: Context): Boolean {
        // Returns true only when the checker reports FOREGROUND. Any other state counts as
        // background.
        val foregroundState = context?.let { ForegroundChecker.getAppState(it) }
        return foregroundState === AppState.FOREGROUND
    }
}
