/*
 * Declares the contract for handling an incoming Firebase push message, which may throw package,
 * interruption or JSON errors, and for updating state on a HandlerThread.
 */
package jp.co.evvetro.ppsdk.notice.interfaces

import android.content.pm.PackageManager
import android.os.HandlerThread

import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException

interface PP3NNotificationProcManagerIF {

    @Throws(PackageManager.NameNotFoundException::class, InterruptedException::class, JSONException::class)
    fun onRemotePushNotification(message: RemoteMessage)
    fun updateState(sdkThread: HandlerThread)

}
