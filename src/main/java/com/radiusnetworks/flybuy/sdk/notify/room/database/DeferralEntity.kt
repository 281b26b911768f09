package com.radiusnetworks.flybuy.sdk.notify.room.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A campaign held back while its customer has an open order. */
@Entity(tableName = "deferrals")
internal class DeferralEntity(
    @PrimaryKey val campaignId: Int,
    val deferredAt: String,
)
