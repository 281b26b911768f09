/*
 * A Room row for a campaign and its mapping to the domain Campaign. content is parsed from JSON
 * with Gson, active is computed from today's date on every read, and enabled is the inverse of the
 * stored isDeferred flag.
 */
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
    /** Whether today falls within the campaign's days. */
    val active get() = LocalDate.now().toString() in startDay..endDay

    /**
     * active compares ISO date strings, whose text order matches date order, and the range
     * includes both startDay and endDay. Malformed content JSON makes Gson throw, and frequency is
     * always null here.
     */
    fun toCampaign(): Campaign {
        return Campaign(
            campaignId = id,
            targetingId = interestAreaId,
            targetingType = targetingType,
            startDay = startDay,
            endDay = endDay,
            repeatability = repeatability,
            frequency = null,
            content = Gson().fromJson(content, CampaignContent::class.java),
            active = active,
            enabled = !isDeferred
        )
    }
}
