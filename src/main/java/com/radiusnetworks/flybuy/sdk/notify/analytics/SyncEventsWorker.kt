/*
 * A WorkManager coroutine worker: each run builds a fresh SyncWorkerLambda and returns what
 * invoking it yields, while NAME keys the unique work chain.
 */
package com.radiusnetworks.flybuy.sdk.notify.analytics

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** The work that NotifyEventOperation.refresh schedules: sends the recorded events. */
internal class SyncEventsWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork() = SyncWorkerLambda()()

    companion object {
        const val NAME = "flybuy_notify_sync_events"
    }
}
