/*
 * Each incoming message is saved as the last push, then offered to the notice SDK. Messages the
 * SDK does not take pass through the ReproTracker duplicate check, then the ordered handler list.
 * A new token is stored and sent to ReproTracker, and is passed to Flutter only once the app is
 * initialised and MainActivity is live.
 */
package jp.co.quarotia.push

import android.util.Log
import app.tracking.ReproTracker
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talvitia.sushipass.util.Setting
import jp.co.evvetro.ppsdk.notice.PPNoticeManager
import jp.co.quarotia.QuarotiaFlutterApplication
import o7.FlutterPluginHost
import org.json.JSONObject
import push.ServerPushHandler
import push.handler.CampaignNewsPushHandler
import push.handler.DeepLinkPushHandler
import push.handler.MaidoPushHandler
import push.handler.MessageOnlyPushHandler
import push.handler.QuestionnairePushHandler
import push.handler.ReservationPushHandler
import push.handler.SfmcPushHandler

/**
 * FCMのPUSH受信：プッシュ/ジオSDKのPUSHはSDKへ渡す。それ以外はReproのPUSHを受け付けた後、サーバーPUSHハンドラーを順に試し、最初に処理したもので終える
 */
class PushReceiver : FirebaseMessagingService() {

    companion object {
        private const val TAG = "PushReceiver"
        /**
         * It is static, so it lasts only for this process, and every message overwrites it,
         * including messages the SDK consumes.
         */
        private var lastReceivedPush: JSONObject? = null

        /** 最後に受信したPUSHのデータ */
        fun getLastReceivedPush(): JSONObject? = lastReceivedPush

        /** MessageOnlyは他のハンドラーが扱うPUSHも受け付けるので最後に試す */
        private fun handlers(): List<ServerPushHandler> = listOf(
            CampaignNewsPushHandler(),
            DeepLinkPushHandler(),
            MaidoPushHandler(),
            QuestionnairePushHandler(),
            ReservationPushHandler(),
            SfmcPushHandler(),
            MessageOnlyPushHandler()
        )
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val intent = message.toIntent()
        // The push is recorded before any filtering.
        lastReceivedPush = JSONObject(message.data as Map<*, *>)
        if (PPNoticeManager.onMessageReceived(this, message)) {
            return
        }
        val extras = intent.extras
        // Messages without the key skip the duplicate check and go straight to the handlers.
        if (ReproTracker.hasReproKey(extras)) {
            // 同じReproのPUSHは一度だけ処理する
            if (!ReproTracker.isNewReproKey(extras!!)) {
                return
            }
            ReproTracker.handleForceReceive(this, intent)
        }
        // A fresh handler list is built for each message. firstOrNull stops at the first handle()
        // that returns true, and null is logged when none does.
        val handler = handlers().firstOrNull { it.handle(this, intent) }
        Log.d(TAG, "@@@ server push handled by:$handler")
    }

    override fun onNewToken(token: String) {
        Setting.saveGCMRegId(this, token)
        ReproTracker.sendPushToken(token)
        // アプリケーション初期化後ならば、flutterへ通知
        val app = application as? QuarotiaFlutterApplication ?: return
        val activity = app.currentMainActivity()
        // Before initialisation, or with no live activity, the token is only stored.
        if (app.isAppInitialized() && activity != null) {
            FlutterPluginHost.get(activity).onFcmToken(token)
        }
    }
}
