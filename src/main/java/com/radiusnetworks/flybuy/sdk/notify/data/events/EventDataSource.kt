/*
 * Converts between Event and NotificationEntity rows, storing createdAt as OffsetDateTime text and
 * data as a Gson JSON object of strings. Every method queries on the caller's thread, so
 * NotifyEventOperation runs insert on its background queue.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.events

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotificationEntity
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import org.threeten.bp.OffsetDateTime

/** Recorded events until the server has them. Room forbids its queries on the main thread. */
internal class EventDataSource(private val database: NotifyDatabase) {

    fun insert(event: Event) = database.notificationDao().insert(
        NotificationEntity(event.id, event.name, event.campaignId, event.createdAt.toString(), Gson().toJson(event.data))
    )

    fun pending(): List<Event> = database.notificationDao().all().map {
        Event(it.id, it.name, it.campaignId, OffsetDateTime.parse(it.createdAt),
            Gson().fromJson(it.data, object : TypeToken<Map<String, String>>() {}.type))
    }

    /**
     * Deletes by id only the events passed in, so events recorded after pending() was read stay
     * for the next sync.
     */
    fun delete(events: List<Event>) = database.notificationDao().delete(events.map { it.id })
}
