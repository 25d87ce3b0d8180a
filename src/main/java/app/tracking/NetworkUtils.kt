/*
 * Reports whether the device has a connected active network, using the platform
 * ConnectivityManager; a thrown exception or missing network info is logged and reported as not
 * connected.
 */
package app.tracking

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

abstract class NetworkUtils {
    companion object {
        val TAG = "NetworkUtils"

        fun isNetworkConnected(ctx: Context): Boolean {
            Log.d(TAG, "start check network status")
            val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var isActive = false
            // runCatching keeps a failing lookup from propagating, so callers get false instead of
            // an exception.
            val result = runCatching {
                connectivityManager.activeNetworkInfo
            }
            val error = result.exceptionOrNull()
            if (error == null) {
                val info = result.getOrNull()
                if (info != null) {
                    isActive = info.isConnected
                } else {
                    Log.e(TAG, "failed to get networkinfo,,,")
                }
            } else {
                Log.e(TAG, "failed get network status,", error)
            }
            Log.d(TAG, "network status available is " + isActive)
            return isActive
        }
    }
}
