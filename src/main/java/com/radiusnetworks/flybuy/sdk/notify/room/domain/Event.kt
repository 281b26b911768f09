package com.radiusnetworks.flybuy.sdk.notify.room.domain

import com.radiusnetworks.flybuy.sdk.notify.model.NotifyEventType
import org.threeten.bp.OffsetDateTime

/** Something that happened to a campaign's notification, kept until it is sent to the server. */
class Event(
    val id: String,
    val name: NotifyEventType,
    val campaignId: Int,
    val createdAt: OffsetDateTime,
    val data: Map<String, String>,
)
