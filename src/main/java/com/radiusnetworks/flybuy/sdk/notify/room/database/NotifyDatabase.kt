package com.radiusnetworks.flybuy.sdk.notify.room.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.room.dao.CampaignDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.DeferralDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.InterestAreaDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.NotificationDao
import com.radiusnetworks.flybuy.sdk.notify.room.dao.TriggerEventDao

@Database(
    entities = [
        CampaignEntity::class,
        TriggerEventEntity::class,
        NotificationEntity::class,
        DeferralEntity::class,
        InterestAreaEntity::class
    ],
    version = 5,
    exportSchema = false
)
internal abstract class NotifyDatabase : RoomDatabase() {
    abstract fun campaignDao(): CampaignDao
    abstract fun triggerEventDao(): TriggerEventDao
    abstract fun notificationDao(): NotificationDao
    abstract fun deferralDao(): DeferralDao
    abstract fun interestAreaDao(): InterestAreaDao

    companion object {
        @Volatile
        private var instance: NotifyDatabase? = null
        /**
         * The table is rebuilt through rename, create, copy and drop instead of altered in place.
         * trigger_events must be filled from old_campaigns before the drop, because
         * beaconTriggeredAt exists only there.
         */
        val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Rename original campaigns table
                database.execSQL("ALTER TABLE `campaigns` RENAME TO `old_campaigns`")

                // Create new campaigns table
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `campaigns` (" +
                    "`id` INTEGER NOT NULL, " +
                    "`interestAreaId` INTEGER, " +
                    "`targetingType` TEXT NOT NULL, " +
                    "`startDay` TEXT NOT NULL, " +
                    "`endDay` TEXT NOT NULL, " +
                    "`repeatability` TEXT NOT NULL, " +
                    "`geofenceRadiusMeters` INTEGER, " +
                    "`content` TEXT NOT NULL, " +
                    "PRIMARY KEY(`id`))"
                )

                // Copy old campaigns over
                database.execSQL(
                    "INSERT INTO `campaigns` (" +
                    "`id`, `interestAreaId`, `targetingType`, `startDay`, `endDay`, " +
                    "`repeatability`, `geofenceRadiusMeters`, `content`) " +
                    "SELECT `id`, `interestAreaId`, `targetingType`, `startDay`, `endDay`, " +
                    "`repeatability`, `geofenceRadiusMeters`, `content` " +
                    "FROM `old_campaigns`"
                )

                // Create trigger_events table
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `trigger_events` (" +
                    "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    "`campaignId` INTEGER NOT NULL, " +
                    "`lastTriggeredAt` TEXT NOT NULL)"
                )

                // Copy old campaigns' last beacon trigger events to new table as raw SQL
                // so we can still utilize the now deleted beaconTriggeredAt column from
                // the original campaign entity.
                database.execSQL(
                    "INSERT INTO `trigger_events` (`campaignId`, `lastTriggeredAt`) " +
                    "SELECT `id`, `beaconTriggeredAt` " +
                    "FROM `old_campaigns` " +
                    "WHERE `beaconTriggeredAt` IS NOT NULL"
                )

                // Drop the old_campaigns table
                database.execSQL("DROP TABLE old_campaigns")
            }
        }
        /**
         * SQLite needs a default when adding a NOT NULL column, so existing rows read as false.
         */
        val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Add deferOnPickup column with default value of false (0)
                database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `deferOnPickup` INTEGER NOT NULL DEFAULT 0")
                // Add isDeferred column with default value of false (0)
                database.execSQL("ALTER TABLE `campaigns` ADD COLUMN `isDeferred` INTEGER NOT NULL DEFAULT 0")
            }
        }

        private fun createDatabase(context: Context): NotifyDatabase {
            // An upgrade with no registered path, such as 3 to 4, drops and recreates all tables.
            // Stored campaigns and trigger events are lost in that case.
            return Room.databaseBuilder(
                context.applicationContext,
                NotifyDatabase::class.java,
                "notify_db"
            ).addMigrations(migration1To2)
             .addMigrations(migration2To3)
             .fallbackToDestructiveMigration()
             .build()
        }

        /**
         * Double-checked under the companion lock; instance is assigned only once the database is open.
         */
        internal fun getInstance(context: Context) =
            instance ?: synchronized(this) {
                instance ?: openDatabase(context).also { instance = it }
            }

        // If opening the database fails, assume it is bad and recreate it from scratch
        internal fun openDatabase(context: Context): NotifyDatabase {
            // Kept local until opened, so no other thread gets an instance that is closed below.
            var database = createDatabase(context)

            try {
                // Building does not open the file. Touching writableDatabase forces the open and
                // any migration now, so failures are caught here and not at the first query.
                database.openHelper.writableDatabase
            } catch (e: Exception) {
                // There was a problem accessing the database, so rebuild one
                loge(this, true, e, "Database there was an error during DB opening => trying to destroy and recreate")
                // Closed first so the file is released before deletion.
                database.openHelper.close()

                // If deletion reports false, the closed first instance is kept and returned.
                val success = SQLiteDatabase.deleteDatabase(context.getDatabasePath("notify_db"))
                if (success) {
                    database = createDatabase(context)
                    // A failure in this second open is not caught and propagates to the caller.
                    database.openHelper.writableDatabase
                }

            }

            return database
        }

    }

}
