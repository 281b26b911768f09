/*
 * Trigger history per campaign: latest returns the row with the highest id, and
 * deleteWithoutCampaign drops rows whose campaign is no longer in the campaigns table.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.database.TriggerEventEntity

@Dao
internal interface TriggerEventDao {
    @Insert
    fun insert(event: TriggerEventEntity)

    @Query("SELECT * FROM trigger_events WHERE campaignId = :campaignId ORDER BY id DESC LIMIT 1")
    fun latest(campaignId: Int): TriggerEventEntity?

    @Query("DELETE FROM trigger_events WHERE campaignId NOT IN (SELECT id FROM campaigns)")
    fun deleteWithoutCampaign()
}
