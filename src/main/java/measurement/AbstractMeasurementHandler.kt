/*
 * Turns the callback-style MeasurementManager calls for API status, source registration and
 * trigger registration into suspend functions. Each one suspends the caller, hands the manager a
 * receiver built from the coroutine's continuation, and resumes when the manager reports back
 * through that receiver.
 */
package measurement

import android.adservices.measurement.MeasurementManager
import android.net.Uri
import android.view.InputEvent
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import outcome.ContinuationReceiver

abstract class AbstractMeasurementHandler(
    val measurementManager: MeasurementManager
): MeasurementHandler() {
    override suspend fun registerWebSource(request: WebSourceRequest) = suspendCancellableCoroutine<Unit> {
        throw NullPointerException()
    }

    /**
     * Suspends until the manager delivers the status integer to the receiver. Runnable::run as the
     * executor runs the callback on whatever thread the manager uses, without switching threads.
     */
    override suspend fun fetchApiStatus() = suspendCancellableCoroutine<Int> {continuation ->
        val receiver = ContinuationReceiver.create(continuation)
        measurementManager.getMeasurementApiStatus(Runnable::run, receiver)
    }

    /**
     * Registers the source URI together with the input event that caused it, and resumes with Unit
     * once the receiver is told the call has finished.
     */
    override suspend fun registerSource2(uri: Uri, event: InputEvent) = suspendCancellableCoroutine<Unit> { continuation ->
        val receiver = ContinuationReceiver.create(continuation)
        measurementManager.registerSource(uri, event, Runnable::run, receiver)
    }

    override suspend fun runMeasurementScope(request: MeasurementRequest) = coroutineScope<Unit> {
        throw NullPointerException()
    }

    /**
     * Works like the source registration, but there is no input event, because a trigger is
     * registered from the URI alone.
     */
    override suspend fun registerTrigger2(uri: Uri) = suspendCancellableCoroutine<Unit> { continuation ->
        val receiver = ContinuationReceiver.create(continuation)
        measurementManager.registerTrigger(uri, Runnable::run, receiver)
    }

    override suspend fun handleDeletionRequest(request: DeletionRequest) = suspendCancellableCoroutine<Unit> {
        throw NullPointerException()
    }

    override suspend fun handleAppInfoRequest(request: AppInfoRequest) = suspendCancellableCoroutine<Unit> {
        throw NullPointerException()
    }
}
