package com.radiusnetworks.flybuy.sdk.notify.room.database

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.notify.model.CampaignContent
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import org.threeten.bp.LocalDate

/** A campaign as stored; startDay and endDay are ISO dates, content the notification's JSON. */
@Entity(tableName = "campaigns")
internal class CampaignEntity(
    @PrimaryKey val id: Int,
    val interestAreaId: Int?,
    val targetingType: NotifyCampaignTargetingType,
    val startDay: String,
    val endDay: String,
    val repeatability: NotifyRepeatability,
    val geofenceRadiusMeters: Int?,
    val content: String,
    val deferOnPickup: Boolean,
    val isDeferred: Boolean,
    val beaconUuid: String?,
) {
    fun toCampaign(): Campaign {
        val today = LocalDate.now().toString()
        return Campaign(
            campaignId = id,
            targetingId = interestAreaId,
            targetingType = targetingType,
            startDay = startDay,
            endDay = endDay,
            repeatability = repeatability,
            frequency = null,
            content = Gson().fromJson(content, CampaignContent::class.java),
            active = today in startDay..endDay,
            enabled = !isDeferred
        )
    }
}
