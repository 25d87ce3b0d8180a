/*
 * Contract for log sending: real-time sending, resending after failure, and Boolean-returning
 * callbacks run before sending, which are added and removed by an ID.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread
import org.json.JSONException

interface  PP3CLogSenderManagerIF {
    fun updateState(sdkThread: HandlerThread)
    @Throws(InterruptedException::class, JSONException::class)
    fun sendRTLogs()
    @Throws(InterruptedException::class, JSONException::class)
    fun resendLogWhenFailed()
    fun addBeforeLogSendCallback(callBackId: String, beforeLogSendCallback: () -> Boolean)
    fun delBeforeLogSendCallback(callBackId: String)
}
