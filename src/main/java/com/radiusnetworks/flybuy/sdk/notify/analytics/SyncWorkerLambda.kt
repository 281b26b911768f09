/*
 * Enqueues a SyncEventsOperation on the notify event operation queue and suspends until its
 * callback turns the outcome into a WorkManager result. No error gives success, a negative code or
 * a code of 500 or more gives failure, and any other code, such as 404, gives retry.
 */
package com.radiusnetworks.flybuy.sdk.notify.analytics

import androidx.work.ListenableWorker

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.operation.SyncEventsOperation

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class SyncWorkerLambda {
    suspend operator fun invoke(): ListenableWorker.Result = suspendCoroutine { continuation ->
        fun resume(maybeSdkError: SdkError?) {
            val result = when {
                maybeSdkError == null -> ListenableWorker.Result.success()
                maybeSdkError.code in (Int.MIN_VALUE..-1) -> ListenableWorker.Result.failure()
                maybeSdkError.code in (500..Int.MAX_VALUE) -> ListenableWorker.Result.failure()
                else -> ListenableWorker.Result.retry()
            }
            continuation.resume(result)
        }

        val notifyEventOperation = NotifyManager.getInstance().notifyEventOperation
        notifyEventOperation.operationQueue.enqueue(SyncEventsOperation(::resume))
    }
}
