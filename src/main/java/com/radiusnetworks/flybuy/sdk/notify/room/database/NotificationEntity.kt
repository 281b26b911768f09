package com.radiusnetworks.flybuy.sdk.notify.room.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.radiusnetworks.flybuy.sdk.notify.model.NotifyEventType

/** An event of a campaign's notification not yet sent to the server; data is a JSON object. */
@Entity(tableName = "notifications")
internal class NotificationEntity(
    @PrimaryKey val id: String,
    val name: NotifyEventType,
    val campaignId: Int,
    val createdAt: String,
    val data: String,
)
