package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.content.Context
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

/** Counts the times each campaign's geofence was entered, until its trigger state is cleared. */
internal object CampaignTriggerTracker {
    private fun NotifyManager.triggers() =
        applicationContext.getSharedPreferences("FLYBUY_NOTIFY_CAMPAIGN_TRIGGERS", Context.MODE_PRIVATE)

    fun track(manager: NotifyManager, campaignId: Int) = manager.triggers().let {
        it.edit().putInt(campaignId.toString(), it.getInt(campaignId.toString(), 0) + 1).apply()
    }

    fun clearTrigger(manager: NotifyManager, campaignId: Int) =
        manager.triggers().edit().remove(campaignId.toString()).apply()
}
