/*
 * One manager is kept per application object, and it checks location readiness. getServiceStatus
 * first asks whether device location is on, then whether either location permission is granted.
 * The inner LocationUpdater, reached through the companion's locationManager property, registers
 * on every enabled provider only when permission is held, and keeps the newest fix. After a
 * start(), a stop() or restart() is needed before another start() can register again.
 */
package domain

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * 位置情報の利用許可・位置情報サービスの状態と、位置測位（LocationUpdater）を管理する
 */
class AuthStatusManager private constructor(private val context: Context) {

    companion object {
        private const val TAG = "AuthStatusManager"

        /** 位置情報権限要求のリクエストコード */
        const val LOCATION_PERMISSION_REQUEST_CODE = 7001

        /** サービス状態：利用可 */
        const val SERVICE_AVAILABLE = 0
        /** サービス状態：権限なし */
        const val SERVICE_NOT_AUTHORIZED = 1
        /** サービス状態：端末の位置情報サービスが無効 */
        const val SERVICE_DISABLED = 2

        val LOCATION_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )

        private var instance: AuthStatusManager? = null

        /** アプリケーション毎に一つ */
        @Synchronized
        fun getInstance(): AuthStatusManager {
            // This throws if the application has not been created yet. A manager built for a
            // different application object is replaced, and with it its updater and last location.
            val app = QuarotiaFlutterApplication.getInstance()!!
            if (instance?.context !== app) {
                instance = AuthStatusManager(app)
            }
            return instance!!
        }

        /** 位置情報権限要求の結果ならtrue */
        fun handlePermissionResult(requestCode: Int): Boolean =
            requestCode == LOCATION_PERMISSION_REQUEST_CODE

        val locationManager: LocationUpdater
            get() = getInstance().updater
    }

    private val updater = LocationUpdater()

    /**
     * Either permission is enough, so coarse-only access counts as authorized.
     */
    fun isLocationAuthorized(): Boolean = LOCATION_PERMISSIONS.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    fun isLocationServiceEnabled(): Boolean =
        (context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).isLocationEnabled

    fun getServiceStatus(): Int = when {
        // The order matters: with device location off, the result is SERVICE_DISABLED even when
        // permission is also missing.
        !isLocationServiceEnabled() -> SERVICE_DISABLED
        !isLocationAuthorized() -> SERVICE_NOT_AUTHORIZED
        else -> SERVICE_AVAILABLE
    }

    /**
     * 位置測位：権限がある時だけ測位を開始し、最新の位置を保持する
     */
    inner class LocationUpdater : LocationListener {
        var lastLocation: Location? = null
            private set
        private var running = false

        private val manager: LocationManager
            get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        @SuppressLint("MissingPermission")
        fun start() {
            // The running flag keeps repeated calls from registering the listener twice.
            if (running || !isLocationAuthorized()) {
                return
            }
            for (provider in manager.getProviders(true)) {
                // Updates come at most every 10 seconds or 10 metres, and are delivered on the
                // main thread.
                manager.requestLocationUpdates(provider, 10_000L, 10f, this, Looper.getMainLooper())
                val known = manager.getLastKnownLocation(provider)
                // Of the providers' cached fixes, the one with the latest time wins, and none of
                // them replaces a newer fix already held.
                if (known != null && (lastLocation == null || known.time > lastLocation!!.time)) {
                    lastLocation = known
                }
            }
            // The flag is set even when no provider is enabled, so nothing listens until stop() or
            // restart() is called.
            running = true
            Log.d(TAG, "location updates started")
        }

        fun stop() {
            manager.removeUpdates(this)
            // Clearing the flag lets the next start() register again; lastLocation is kept.
            running = false
        }

        fun restart() {
            stop()
            start()
        }

        override fun onLocationChanged(location: Location) {
            lastLocation = location
        }
    }
}
