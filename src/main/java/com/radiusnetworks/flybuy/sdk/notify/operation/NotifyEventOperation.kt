/*
 * record hands the insert to a one-thread executor, so inserts run in call order off the caller's
 * thread. It then asks WorkManager for the sync worker, which waits for a network connection.
 * buildEventData merges the device fields with whichever of site id and beacon ids are given.
 */
package com.radiusnetworks.flybuy.sdk.notify.operation

import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.radiusnetworks.flybuy.sdk.notify.analytics.SyncEventsWorker
import com.radiusnetworks.flybuy.sdk.notify.data.events.ContextEventSource
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventDataSource
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import java.util.concurrent.Executors

/** Records the events of campaigns' notifications and gets them to the server. */
internal class NotifyEventOperation(
    private val eventDataSource: EventDataSource,
    private val contextEventSource: ContextEventSource,
) {
    /** Runs event work one piece at a time, off the main thread. */
    inner class OperationQueue {
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Tasks run one at a time in submission order on the executor's single thread, each
         * receiving this operation's EventDataSource.
         */
        fun enqueue(operation: (EventDataSource) -> Unit) = executor.execute { operation(eventDataSource) }
    }

    val operationQueue = OperationQueue()

    fun record(event: Event) {
        operationQueue.enqueue { it.insert(event) }
        refresh()
    }

    /**
     * For (null, 5, 65534) the result is the device fields plus beaconMajorId "5" and
     * beaconMinorId "65534"; a null argument adds no key.
     */
    fun buildEventData(siteId: String?, beaconMajorId: Int?, beaconMinorId: Int?): Map<String, String> =
        contextEventSource.data() + listOfNotNull(
            siteId?.let { "siteId" to it },
            beaconMajorId?.let { "beaconMajorId" to it.toString() },
            beaconMinorId?.let { "beaconMinorId" to it.toString() },
        )

    /** Sends the recorded events once the network is there. */
    fun refresh() {
        val request = OneTimeWorkRequestBuilder<SyncEventsWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // APPEND_OR_REPLACE chains this request after an unfinished one of the same name, so syncs
        // do not overlap; a chain that failed or was cancelled is replaced instead.
        WorkManager.getInstance(contextEventSource.context).enqueueUniqueWork(SyncEventsWorker.NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
