package com.radiusnetworks.flybuy.sdk.notify.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotificationEntity

@Dao
internal interface NotificationDao {
    @Insert
    fun insert(event: NotificationEntity)

    @Query("SELECT * FROM notifications ORDER BY createdAt")
    fun all(): List<NotificationEntity>

    @Delete
    fun delete(events: List<NotificationEntity>)
}
