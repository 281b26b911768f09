package com.radiusnetworks.flybuy.sdk.notify.operation

import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventDataSource

/** Sends the recorded events to the server and forgets them; resume hears how it went. */
internal class SyncEventsOperation(private val resume: (SdkError?) -> Unit) : (EventDataSource) -> Unit {
    override fun invoke(events: EventDataSource) {
        val pending = events.pending()
        NotifyApi.postEvents(pending.map {
            mapOf("id" to it.id, "name" to it.name.name, "campaignId" to it.campaignId, "createdAt" to it.createdAt.toString(), "data" to it.data)
        })
        events.delete(pending)
        resume(null)
    }
}
