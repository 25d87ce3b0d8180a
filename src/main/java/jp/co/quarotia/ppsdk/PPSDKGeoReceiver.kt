/*
 * Receives geofence events from the SDK and only writes them to the debug log: the geo id, name
 * and tags, and whether the event was at, inside or left.
 */
package jp.co.quarotia.ppsdk

import android.content.Context
import android.util.Log

import jp.co.evvetro.ppsdk.geo.PPGEOReceiver
import jp.co.evvetro.ppsdk.geo.PPGEOResult

class PPSDKGeoReceiver : PPGEOReceiver() {
    companion object {
        private val tag = "PPSDKGeoEvent";
    }
    override fun onGeoEvent(context: Context, geoInfo: PPGEOResult): Boolean {

        Log.d(tag, "ジオ検知(ジオID): " +  geoInfo.geoId)

        Log.d(tag, "ジオ検知(ジオ名): " +  geoInfo.geoName)

        Log.d(tag, "ジオ検知(ジオタグ情報): " +  geoInfo.geoTags)

        if (geoInfo.geoEvent.value == "at"){
            Log.d(tag, "ジオ検知(ジオイベント:at)")

        } else if (geoInfo.geoEvent.value == "inside"){
            Log.d(tag, "ジオ検知(ジオイベント:inside)")

        } else if (geoInfo.geoEvent.value == "left"){
            Log.d(tag, "ジオ検知(ジオイベント:left)")

        } else{
            // Event values other than these three are not logged but still return true, the same
            // result as the logged cases.
            return true
        }


        return true
    }

}
