package com.radiusnetworks.flybuy.sdk.notify.room.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A time a campaign was triggered (an ISO date-time with offset). */
@Entity(tableName = "trigger_events")
internal class TriggerEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val campaignId: Int,
    val lastTriggeredAt: String,
)
