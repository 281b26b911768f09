package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.sdk.notify.room.database.CampaignEntity
import com.radiusnetworks.flybuy.sdk.notify.room.database.DeferralEntity
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.database.TriggerEventEntity
import org.threeten.bp.OffsetDateTime

/** The stored campaigns, their trigger events and deferrals. Room forbids its queries on the main thread. */
internal class CampaignDataSource(private val database: NotifyDatabase) {

    fun all() = database.campaignDao().all()

    fun find(campaignId: Int) = database.campaignDao().find(campaignId)

    /** The server's campaigns replace the stored ones; deferrals and trigger events stay. */
    fun save(campaigns: List<NotifyCampaign>) = database.runInTransaction {
        database.campaignDao().deleteAllExcept(campaigns.map { it.id })
        database.campaignDao().insert(campaigns.map {
            CampaignEntity(it.id, it.interestAreaId, it.targetingType, it.startDay, it.endDay, it.repeatability,
                it.geofenceRadiusMeters, it.content, it.deferOnPickup, false, it.beaconUuid)
        })
        database.campaignDao().applyDeferrals()
    }

    fun latestTrigger(campaignId: Int) = database.triggerEventDao().latest(campaignId)

    fun addTrigger(campaignId: Int) =
        database.triggerEventDao().insert(TriggerEventEntity(0, campaignId, OffsetDateTime.now().toString()))

    /** Defers the campaigns marked defer-on-pickup. */
    fun deferOnPickup() = database.runInTransaction {
        val now = OffsetDateTime.now().toString()
        database.deferralDao().insert(all().filter { it.deferOnPickup }.map { DeferralEntity(it.id, now) })
        database.campaignDao().applyDeferrals()
    }

    /** Drops the campaigns that ended before the day and their trigger events, and every deferral. */
    fun cleanUp(day: String) = database.runInTransaction {
        database.campaignDao().deleteEndedBefore(day)
        database.triggerEventDao().deleteWithoutCampaign()
        database.deferralDao().deleteAll()
        database.campaignDao().applyDeferrals()
    }
}
