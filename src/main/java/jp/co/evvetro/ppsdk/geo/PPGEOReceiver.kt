/*
 * Base broadcast receiver that reads a PPGEOResult from the intent, passes it to the subclass's
 * onGeoEvent, and writes the returned continue flag into the broadcast's result extras.
 */
package jp.co.evvetro.ppsdk.geo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class PPGEOReceiver : BroadcastReceiver() {

    abstract fun onGeoEvent(context: Context, geoInfo: PPGEOResult): Boolean

    override fun onReceive(context: Context, intent: Intent?) {
        "[PPGEOReceiver][onReceive] intent: $intent".d()
        if (intent == null) {
            return
        }

        val geoInfo = intent.getSerializableExtra("intent_key_geo_result") as PPGEOResult
        var continueFlag = true
        try {
            continueFlag = onGeoEvent(context, geoInfo)
        } catch (e: Exception) {
            "[PPGEOReceiver][onReceive] error: ${e.message}".d()
            // keep the event going when the handler fails
        }
        "[PPGEOReceiver][onReceive] onGeoEvent response: $continueFlag".d()
        // getResultExtras(true) creates an empty bundle when none exists, so extras already
        // present are kept and the flag is added.
        setResultExtras(getResultExtras(true).apply {
            putBoolean("intent_key_event_continue_flag", continueFlag)
        })
    }

}
