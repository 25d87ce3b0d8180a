/*
 * Contract for debug and error logging: debug and error level strings, callback setup, thread
 * state update, log creation returning a Long, and storing throwables.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.os.HandlerThread

interface PP3CDebugLogGeneratorIF {
    companion object {
        const val LEVEL_DEBUG: String = "debug"
        const val LEVEL_ERROR: String = "error"
    }

    fun setupCallback()
    fun updateState(sdkThread: HandlerThread)
    fun generateDebugLog(level: String, message: String, throwable: Throwable?) : Long
    fun storeErrorHandlerLog(throwable: Throwable)
    fun storeErrorLog(throwable: Throwable)
}
