/*
 * Robolectric tests of notify's storage: the Room migrations, rebuilding a database file that
 * cannot be opened, and deferring campaigns marked deferOnPickup. The top-level helpers are shared
 * with NotifyManagerTest. newProcess resets the SDK's static state through reflection, campaign
 * builds server campaigns, the two sites serve as geofence targets, and io runs a block on a
 * background dispatcher. Each test starts from newProcess and a freshly opened database.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType.beacon
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType.geofence_approach
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest.AreaOfInterestDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignFileSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesFileSource
import com.radiusnetworks.flybuy.sdk.notify.operation.NotifyOperation
import com.radiusnetworks.flybuy.sdk.notify.operation.RunNotifyOperation
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A new process for the SDK: none of its singletons, an empty server and no geofences. */
fun newProcess() {
  // Field.set with a null receiver writes a static field, so the cached database instance is
  // dropped.
  NotifyDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
  // NotifyManager is passed as the receiver of SingletonHolder's instance field, which drops the
  // manager held there.
  com.radiusnetworks.flybuy.sdk.util.SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(NotifyManager, null)
  // For the config and orders holders, this clears each one's stored value and its listener list,
  // so nothing posted or registered by an earlier test carries over.
  listOf(com.radiusnetworks.flybuy.sdk.FlyBuyCore.config, com.radiusnetworks.flybuy.sdk.FlyBuyCore.orders).forEach { latest ->
    latest.javaClass.getDeclaredField("value").apply { isAccessible = true }.set(latest, null)
    (latest.javaClass.getDeclaredField("listeners").apply { isAccessible = true }.get(latest) as MutableList<*>).clear()
  }
  // Empties the fake server's campaigns, sites and recorded events.
  listOf(NotifyApi.campaigns, NotifyApi.sites, NotifyApi.events).forEach { it.clear() }
}

/**
 * By default a campaign is a daily geofence_approach campaign that is not deferred. Its start and
 * end days span a wide range, and its content gives a title ending in the id, a deep link and an
 * "offer" extra of the id. Only beacon campaigns get a beacon UUID.
 */
fun campaign(id: Int, targeting: com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType = geofence_approach,
  repeatability: NotifyRepeatability = NotifyRepeatability.daily, deferOnPickup: Boolean = false) =
  NotifyCampaign(id, targeting, "2000-01-01", "2999-12-31", repeatability,
    """{"title":"Whopper $id","body":"Half price today","deepLink":"bk://offers/$id","extras":{"offer":"$id"}}""",
    geofenceRadiusMeters = 150, deferOnPickup = deferOnPickup, beaconUuid = if (targeting == beacon) "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6" else null)

val nearSite = Site(7, "Main St", 40.7128, -74.0060)
/**
 * farSite is about 0.087 degrees north of nearSite, roughly 9.7 km away.
 */
val farSite = Site(8, "Uptown", 40.8000, -74.0060)

/** Off the main thread, where the SDK queries its database. */
fun <T> io(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

@RunWith(RobolectricTestRunner::class)
class NotifyDataTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var operation: NotifyOperation

  @Before
  fun open() {
    // The reset comes first so that getInstance below builds a new database.
    newProcess()
    val database = NotifyDatabase.getInstance(app)
    // All five sources are built around the same database instance.
    operation = NotifyOperation(CampaignDataSource(database), SitesDataSource(database), AreaOfInterestDataSource(database),
      CampaignFileSource(app), SitesFileSource(app))
  }

  /**
   * Builds an unnamed, in-memory database at version 1 from setUp, then runs each migration on it
   * in order. Room is not involved, so what is checked is only the migration SQL. onUpgrade is
   * empty because the version never changes.
   */
  private fun migrate(vararg steps: androidx.room.migration.Migration, setUp: (SupportSQLiteDatabase) -> Unit): SupportSQLiteDatabase {
    val db = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(app).name(null)
      .callback(object : SupportSQLiteOpenHelper.Callback(1) {
        override fun onCreate(db: SupportSQLiteDatabase) = setUp(db)
        override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
      }).build()).writableDatabase
    steps.forEach { it.migrate(db) }
    return db
  }

  @Test
  fun migrationsKeepCampaignsMoveBeaconTriggersAndAddDeferralColumns() {
    // setUp creates the version-1 campaigns table, which still holds beaconTriggeredAt.
    val db = migrate(NotifyDatabase.migration1To2, NotifyDatabase.migration2To3) {
      it.execSQL("CREATE TABLE campaigns (id INTEGER NOT NULL PRIMARY KEY, interestAreaId INTEGER, targetingType TEXT NOT NULL, startDay TEXT NOT NULL, " +
        "endDay TEXT NOT NULL, repeatability TEXT NOT NULL, geofenceRadiusMeters INTEGER, content TEXT NOT NULL, beaconTriggeredAt TEXT)")
      // Campaign 1 is a beacon campaign with a trigger time; campaign 2 is a geofence campaign
      // with radius 90 and no trigger time.
      it.execSQL("INSERT INTO campaigns VALUES (1, NULL, 'beacon', '2026-01-01', '2026-12-31', 'daily', NULL, '{}', '2026-12-01T10:00Z')")
      it.execSQL("INSERT INTO campaigns VALUES (2, 4, 'geofence_approach', '2026-01-01', '2026-12-31', 'once', 90, '{}', NULL)")
    }
    // getInt reads the NULL radius of campaign 1 as 0. Both rows read 0 in the added deferOnPickup
    // and isDeferred columns, giving 1,0,0,0 and 2,90,0,0.
    db.query("SELECT id, geofenceRadiusMeters, deferOnPickup, isDeferred FROM campaigns ORDER BY id").use {
      assertTrue(it.moveToFirst())
      assertEquals(listOf(1, 0, 0, 0), listOf(it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3)))
      assertTrue(it.moveToNext())
      assertEquals(listOf(2, 90, 0, 0), listOf(it.getInt(0), it.getInt(1), it.getInt(2), it.getInt(3)))
    }
    // Only the row with a non-null beaconTriggeredAt becomes a trigger event, keeping the same
    // text.
    db.query("SELECT campaignId, lastTriggeredAt FROM trigger_events").use {
      assertEquals(1, it.count)
      assertTrue(it.moveToFirst())
      assertEquals("1 2026-12-01T10:00Z", "${it.getInt(0)} ${it.getString(1)}")
    }
  }

  @Test
  fun aDatabaseThatCannotBeOpenedIsRebuilt() {
    // The instance is closed and reset so that the next getInstance opens the file anew.
    NotifyDatabase.getInstance(app).close()
    newProcess()
    app.deleteDatabase("notify_db")
    // This writes a file whose room_master_table holds a foreign identity hash at version 5.
    // getInstance is then expected to return a working database with no campaigns rather than
    // fail.
    SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("notify_db").apply { parentFile!!.mkdirs() }, null).use {
      it.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY, identity_hash TEXT)")
      it.execSQL("INSERT INTO room_master_table VALUES (42, 'another schema')")
      it.version = 5
    }
    // The query runs through io because the SDK queries its database off the main thread.
    assertTrue(io { NotifyDatabase.getInstance(app).campaignDao().all() }.isEmpty())
  }

  @Test
  fun anOpenOrderDefersTheCampaignsMarkedDeferOnPickup() {
    NotifyApi.campaigns.addAll(listOf(campaign(1, deferOnPickup = true), campaign(2)))
    // Stores the fetched campaigns; the callback is ignored.
    io { operation.remoteData.fetch { _, _ -> } }
    // Passes RunNotifyOperation as the block that runBlocking runs.
    runBlocking(block = RunNotifyOperation(operation))
    assertEquals(listOf(false, true), listOf(operation.campaign(1)!!.enabled, operation.campaign(2)!!.enabled))
    // A second fetch leaves campaign 1 disabled, so a refetch does not undo the deferral.
    io { operation.remoteData.fetch { _, _ -> } }
    assertFalse(operation.campaign(1)!!.enabled)
  }
}
