package com.radiusnetworks.flybuy.sdk.notify.room.database

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An area a campaign targets (a campaign's interestAreaId). */
@Entity(tableName = "interest_areas")
internal class InterestAreaEntity(
    @PrimaryKey val id: Int,
)
