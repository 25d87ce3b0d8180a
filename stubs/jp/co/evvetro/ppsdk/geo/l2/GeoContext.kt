// Stand-in for the push/geo SDK's geo engine (missing). Plain: no geo resources (S3), no geo DB and
// no geofence registration. What it does: a geofence event from the platform (the "detect" intent,
// read with play-services' GeofencingEvent) becomes one PPGEOResult per geofence, at / inside / left
// with the dwell time since "at", sent as an ordered broadcast to the app's PPGEOReceiver while the
// SDK and its geo service are on.
package jp.co.evvetro.ppsdk.geo.l2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import java.util.Date
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF
import jp.co.evvetro.ppsdk.geo.PPGEOEvent
import jp.co.evvetro.ppsdk.geo.PPGEOKind
import jp.co.evvetro.ppsdk.geo.PPGEOResult
import jp.co.evvetro.ppsdk.geo.consts.PP3GConst

internal fun String.logD() {
    Log.d("PPSDK3G", this)
}

class GeoContext(private val sdkContext: PP3CSDKContextIF) {
    var handlerThread: HandlerThread? = null
    val geoDetectManager = GeoDetectManager(sdkContext)
    val geoLogGenerator = PlainGeoPart()
    val geoResourceManager = PlainGeoPart()

    fun setupComponent() {
        handlerThread = HandlerThread("PPSDK3G:GeoController").apply { start() }
    }

    fun setupCallback() {}
}

class PlainGeoPart {
    fun updateState(sdkThread: HandlerThread) {}
}

class GeoDetectManager(private val sdkContext: PP3CSDKContextIF) {
    companion object {
        /** The broadcast the app's PPGEOReceiver subclasses receive. */
        const val ACTION_GEO_EVENT = "jp.evvetro.ppsdk3.android.geo.event"
    }

    private val atTimes = HashMap<Int, Date>()

    fun updateState(sdkThread: HandlerThread) {}

    /** Geofence registration belongs to the geofencing engine, which is not part of this stand-in. */
    fun updateGeo(location: Location?) {
        "[GeoDetectManager][updateGeo] $location (plain)".logD()
    }

    fun detectGeo(intent: Intent) {
        val settings = sdkContext.appSettingAccessor
        val event = GeofencingEvent.fromIntent(intent)
        if (!settings.ppsdkStart || !settings.geoStart || event == null || event.hasError()) return
        val geoEvent = when (event.geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> PPGEOEvent.AT
            Geofence.GEOFENCE_TRANSITION_DWELL -> PPGEOEvent.INSIDE
            Geofence.GEOFENCE_TRANSITION_EXIT -> PPGEOEvent.LEFT
            else -> return
        }
        val now = Date()
        event.triggeringGeofences?.forEach { geofence ->
            val geoId = geofence.requestId.toIntOrNull() ?: return@forEach
            val atTime = if (geoEvent == PPGEOEvent.AT) now.also { atTimes[geoId] = it } else atTimes[geoId]
            if (geoEvent == PPGEOEvent.LEFT) atTimes.remove(geoId)
            val result = PPGEOResult(geoId, "", geoEvent, atTime?.let { now.time - it.time } ?: 0L, atTime, now,
                PPGEOKind.CIRCLE, PPGEOResult.PPGEOLocation(geofence.latitude, geofence.longitude),
                geofence.radius.toDouble(), emptyList(), emptyList())
            send(result)
        }
    }

    private fun send(result: PPGEOResult) {
        val context = sdkContext.applicationContext
        val intent = Intent(ACTION_GEO_EVENT).setPackage(context.packageName)
            .putExtra(PP3GConst.INTENT_KEY_GEO_RESULT, result)
        val done = object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) {
                val goOn = getResultExtras(true).getBoolean(PP3GConst.INTENT_KEY_GEO_EVENT_CONTINUE_FLAG, true)
                "[GeoDetectManager] geo ${result.geoId} ${result.geoEvent.value} continue:$goOn".logD()
            }
        }
        context.sendOrderedBroadcast(intent, null, done, Handler(Looper.myLooper() ?: Looper.getMainLooper()), 0, null, null)
    }
}
