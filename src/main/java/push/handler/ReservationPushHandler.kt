/*
 * Recognises a reservation push by its ticket_type and message extras and accepts only the ticket
 * types MOBILE and RESERVATION. It dispatches both values in a JSONObject as PushType.Reservation.
 * Missing extras, a blank value or an unknown ticket type give false. An exception falls back to
 * the base handler, and a completed dispatch gives true.
 */
package push.handler

import android.content.Context
import android.content.Intent
import android.util.Log
import org.json.JSONObject
import push.BaseServerPushHandler
import push.PushType

class ReservationPushHandler: BaseServerPushHandler() {

    companion object {
        const val TAG = "RsvNotificationHandler"
        // サーバーPUSHから受け取るキーと値
        const val MOBILE_TYPE = "MOBILE"
        const val RESERVATION_TYPE = "RESERVATION"
        const val TICKET_TYPE_KEY = "ticket_type"
    }

    override fun handle(context: Context, intent: Intent): Boolean {

        // 予約に必要なデータを取得
        val extras = intent.extras ?: run {
            // プッシュ通知からの値が取れていない時には、その処理をしない
            Log.e(TAG, "@@@ intent extras is null ")
            return false
        }

        runCatching {
            val ticketType = extras.getString(TICKET_TYPE_KEY)

            // サーバーPUSHからの値で変数にセット
            val message = intent.getStringExtra(messageKey)

            // チケットのプッシュでなければ処理しない
            if (ticketType.isNullOrBlank() || message.isNullOrBlank()) {
                Log.d(TAG, "@@@ 予約のサーバーPUSHではない")
                return false
            }

            val reservation = JSONObject().apply {
                // The match is exact and case-sensitive: "MOBILE" is stored as is, while "mobile"
                // hits the else branch. Its return leaves handle with false, since apply and
                // runCatching are both inline.
                val type = when (ticketType) {
                    MOBILE_TYPE -> MOBILE_TYPE
                    RESERVATION_TYPE -> RESERVATION_TYPE
                    else -> {
                        Log.e(TAG, "@@@ 不明なticket_type:[${ticketType}]")
                        return false
                    }
                }
                put(TICKET_TYPE_KEY, type)
                put(messageKey, message)
            }
            Log.d(TAG, "@@@ 予約関連のサーバーPUSH通知のハンドリング開始")
            dispatchPush(context, intent,PushType.Reservation, message, reservation)
        }.onFailure { e ->
            Log.e(TAG, "@@@ error occured", e)
            return super.handle(context, intent)
        }.onSuccess {
            return true
        }
        return false
    }
}
