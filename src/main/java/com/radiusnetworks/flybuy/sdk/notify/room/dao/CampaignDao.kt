/*
 * Room queries on the campaigns table. applyDeferrals recomputes every row's isDeferred from the
 * deferrals table, so it runs after either table changes.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.database.CampaignEntity

@Dao
internal interface CampaignDao {
    @Query("SELECT * FROM campaigns")
    fun all(): List<CampaignEntity>

    @Query("SELECT * FROM campaigns WHERE id = :id")
    fun find(id: Int): CampaignEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(campaigns: List<CampaignEntity>)

    /**
     * An empty id list makes NOT IN () true for every row, so an empty server list deletes every
     * campaign.
     */
    @Query("DELETE FROM campaigns WHERE id NOT IN (:ids)")
    fun deleteAllExcept(ids: List<Int>)

    @Query("DELETE FROM campaigns WHERE endDay < :day")
    fun deleteEndedBefore(day: String)

    @Query("UPDATE campaigns SET isDeferred = (id IN (SELECT campaignId FROM deferrals))")
    fun applyDeferrals()
}
