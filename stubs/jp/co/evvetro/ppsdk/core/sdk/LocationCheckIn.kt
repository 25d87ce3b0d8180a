// Stand-in for the push/geo SDK's location check-in (missing): takes the device's latest location
// (GPS first in "high" accuracy mode, the network provider first otherwise) and answers "0" with
// it; "1003" while the SDK is stopped, "1002" without a location.
package jp.co.evvetro.ppsdk.core.sdk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.util.Date
import jp.co.evvetro.ppsdk.core.PPCheckInResult
import jp.co.evvetro.ppsdk.core.PPSDKManager

class LocationCheckIn(private val sdk: SdkContext) {
    fun updateLocationAndCheckIn(activity: Activity, option: HashMap<String, String>?,
                                 callback: (String, String, PPCheckInResult) -> Unit) {
        if (!sdk.sdkState.ppsdkStart) {
            callback("1003", "SDKが開始されていません", PPCheckInResult())
            return
        }
        val context = sdk.applicationContext
        val location = if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = if (option?.get(PPSDKManager.CHECKIN_OPTION_LOCATION_ACCURACY_MODE) == "high") {
                listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            } else {
                listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
            }
            providers.firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
        } else null
        if (location == null) {
            callback("1002", "位置情報を取得できませんでした", PPCheckInResult())
            return
        }
        callback("0", "チェックインしました",
            PPCheckInResult(location.latitude, location.longitude, location.accuracy, Date()))
    }
}
