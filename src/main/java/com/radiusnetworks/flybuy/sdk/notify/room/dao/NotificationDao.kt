/*
 * Room access to events awaiting upload. insert uses the default ABORT strategy, so a duplicate
 * key throws, and all returns rows ordered by the createdAt text.
 */
package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotificationEntity

@Dao
internal interface NotificationDao {
    @Insert
    fun insert(event: NotificationEntity)

    @Query("SELECT * FROM notifications ORDER BY createdAt")
    fun all(): List<NotificationEntity>

    @Query("DELETE FROM notifications WHERE id IN (:ids)")
    fun delete(ids: List<String>)
}
