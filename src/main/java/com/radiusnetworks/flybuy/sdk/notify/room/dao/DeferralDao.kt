/*
 * Room access to deferrals; IGNORE skips a row that conflicts on the table's key instead of
 * replacing it.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.database.DeferralEntity

@Dao
internal interface DeferralDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(deferrals: List<DeferralEntity>)

    @Query("DELETE FROM deferrals")
    fun deleteAll()
}
