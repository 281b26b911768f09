/*
 * End-to-end Robolectric tests of NotifyManager. They run against fake server lists, a static fake
 * geofencing client, shadow notification, location and Bluetooth services, and a test WorkManager.
 * start resets state with newProcess, removes leftover geofences, grants permissions, and seeds
 * three campaigns and two sites: 1 is daily, 2 is a once-only beacon campaign, and 3 is deferred
 * on pickup. It also places the last GPS fix next to the near site. await pumps the main looper
 * while polling, sync turns the sync callback into a return value, configured brings the manager
 * to its synced state, and tap reads the intent inside a notification's tap PendingIntent.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.api.model.AppData
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType.beacon
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig
import com.radiusnetworks.flybuy.sdk.data.push.FlybuyPushData
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyRuntimeException
import com.radiusnetworks.flybuy.sdk.notify.analytics.SyncEventsWorker
import com.radiusnetworks.flybuy.sdk.notify.beacon.BeaconScanWorker
import com.radiusnetworks.flybuy.sdk.notify.beacon.BeaconService
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyError
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.notify.geofence.GeofenceBroadcastReceiver
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifyManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm get() = app.getSystemService(NotificationManager::class.java)!!
  private val notifications get() = shadowOf(nm).allNotifications
  private val bluetooth get() = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  /**
   * This is a getter, so after newProcess each access reads the manager built for the current
   * test.
   */
  private val manager get() = NotifyManager.getInstance()
  private val info = NotificationInfo("Welcome", "Your order is ready", mapOf("order" to "42"))

  @Before
  fun start() {
    newProcess()
    // getRegistered is static, so geofences registered in an earlier test would remain; they are
    // removed by request id.
    GeofencingClient.getRegistered().keys.toList().let { LocationServices.getGeofencingClient(app).removeGeofences(it) }
    // A cached thread pool runs work on real background threads, which is why await sleeps between
    // polls instead of only idling the looper.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build())
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_SCAN)
    NotifyApi.campaigns.addAll(listOf(campaign(1), campaign(2, beacon, com.radiusnetworks.flybuy.api.model.NotifyRepeatability.once), campaign(3, deferOnPickup = true)))
    NotifyApi.sites.addAll(listOf(nearSite, farSite))
    val locations = shadowOf(app.getSystemService(LocationManager::class.java))
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    // The fix is a few metres from nearSite, and its time is now, so it is current when a sync
    // reads it.
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
      latitude = 40.71284; longitude = -74.00601; time = System.currentTimeMillis() })
  }

  /**
   * Runs up to 500 rounds of running the main looper's queued tasks, checking, and sleeping 10 ms,
   * which waits at least about 5 s before the AssertionError.
   */
  private fun await(condition: () -> Boolean) {
    for (i in 0 until 500) {
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  private fun sync(force: Boolean): SdkError? {
    // The array tells "not called yet" (null) apart from "called with no error" (an array holding
    // null).
    var result: Array<SdkError?>? = null
    manager.sync(force) { result = arrayOf(it) }
    await { result != null }
    return result!![0]
  }

  /** The app's config arrives with a background_sync push, which forces a sync. */
  private fun configured() {
    manager.configure(app)
    FlyBuyCore.config.post(AppResponse(AppData(3, NotifyConfig(1000f))) to FlybuyPushData("background_sync", true))
    // Request ids take the form campaign:site. Only campaigns 1 and 3 at site 7 are expected: the
    // beacon campaign gets none and farSite gets none.
    await { GeofencingClient.getRegistered().keys == setOf("1:7", "3:7") }
  }

  /**
   * Moves every recorded trigger back one day, so the repeat rules see the last trigger as
   * yesterday.
   */
  private fun triggeredYesterday() = io { com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase.getInstance(app).openHelper
    .writableDatabase.execSQL("UPDATE trigger_events SET lastTriggeredAt = ?", arrayOf(org.threeten.bp.OffsetDateTime.now().minusDays(1).toString())) }

  /** Geofences around the near site that send the intent. */
  private fun geofences(intent: PendingIntent, vararg ids: String) = LocationServices.getGeofencingClient(app).addGeofences(GeofencingRequest.Builder()
    .addGeofences(ids.map { Geofence.Builder().setRequestId(it).setCircularRegion(nearSite.latitude, nearSite.longitude, 100f).build() }).build(), intent)

  /**
   * savedIntent is the intent the notification's PendingIntent would launch.
   */
  private fun tap(id: Int) = shadowOf(shadowOf(nm).getNotification(id).contentIntent).savedIntent

  @Test
  fun aConfigSyncsGeofencesWhoseEntryPostsTheCampaignAndATapIsHandled() {
    configured()
    assertNotNull(nm.getNotificationChannel(NotifyManager.NOTIFICATION_CHANNEL_NOTIFY))
    // A second configure throws.
    assertThrows(FlyBuyRuntimeException::class.java) { manager.configure(app) }
    // A max of -1 with no push leaves maxSites at 3.
    FlyBuyCore.config.post(AppResponse(AppData(-1, NotifyConfig(1000f))) to null)
    assertEquals(3, manager.maxSites)
    // once a day unless forced
    NotifyApi.campaigns.add(campaign(4))
    // The non-forced sync reports no error, yet campaign 4 is not fetched until the forced sync.
    assertNull(sync(false))
    assertNull(manager.notifyOperation.campaign(4))
    assertNull(sync(true))
    assertNotNull(manager.notifyOperation.campaign(4))

    val whopper1 = { notifications.any { it.extras.getString("android.title") == "Whopper 1" } }
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    await(whopper1)
    // daily: not again the same day, again the next
    nm.cancelAll()
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    // Only idle is used here, because the check is for the absence of a notification.
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(whopper1())
    triggeredYesterday()
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    await(whopper1)

    // The campaign notification's id is its campaign id.
    val tapped = tap(1)
    assertEquals(7, tapped.getIntExtra(NotifyManager.INTENT_EXTRA_SITE_ID, 0))
    // The intent returns the campaign's extras and starts an activity for its deep link.
    assertEquals(mapOf("offer" to "1"), manager.handleNotification(tapped))
    assertEquals("bk://offers/1", shadowOf(app).nextStartedActivity.dataString)
    // An unknown campaign id gives an empty map, and an intent with no notify source gives null.
    assertEquals(emptyMap<String, String>(), manager.handleNotification(Intent(tapped).putExtra(NotifyManager.INTENT_EXTRA_CAMPAIGN_ID, 99)))
    assertNull(manager.handleNotification(Intent()))

    // recorded events reach the server once the network is there
    WorkManager.getInstance(app).getWorkInfosForUniqueWork(SyncEventsWorker.NAME).get().forEach {
      // Marking the constraints met lets the unique event-sync work run, which should send both
      // the trigger and the click of campaign 1.
      WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id)
    }
    await { NotifyApi.events.map { it["name"] to it["campaignId"] }.containsAll(listOf("notification_triggered" to 1, "notification_clicked" to 1)) }
  }

  @Test
  fun syncNeedsAConfigLocationPermissionAndALocation() {
    manager.configure(app)
    // Before any config, sync reports NOT_ENABLED. Then a missing background-location permission
    // gives NO_LOCATION_PERMISSION, and a disabled GPS provider gives LOCATION_UNAVAILABLE.
    assertEquals(NotifyError(NotifyErrorType.NOT_ENABLED), sync(true))
    FlyBuyCore.config.post(AppResponse(AppData(3, NotifyConfig(1000f))) to null)
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    assertEquals(NotifyError(NotifyErrorType.NO_LOCATION_PERMISSION), sync(true))
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    assertEquals(NotifyError(NotifyErrorType.LOCATION_UNAVAILABLE), sync(true))
  }

  @Test
  fun anOpenOrderDefersItsCampaignAndBadRequestIdsAreSkipped() {
    configured()
    // With an open order, only campaign 1 is expected to post; campaign 3 is marked deferOnPickup.
    FlyBuyCore.orders.post(listOf(Order(1)))
    // Adds geofences that send the same campaign broadcast, with ids that have a non-numeric
    // campaign, no site, and an unknown campaign.
    geofences(PendingIntent.getBroadcast(app, NotifyManager.PENDING_INTENT_CAMPAIGN_GEOFENCE_REQUEST_CODE,
      Intent(app, GeofenceBroadcastReceiver::class.java).setAction(NotifyManager.ACTION_GEOFENCE_CAMPAIGN_EVENT), PendingIntent.FLAG_MUTABLE), "x:7", "12", "5:7")
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    await { notifications.any { it.extras.getString("android.title") == "Whopper 1" } }
    assertTrue(notifications.none { it.extras.getString("android.title") == "Whopper 3" })
    // every valid campaign:site pair is tracked, an unknown campaign too; the others are skipped
    assertEquals(mapOf("1" to 1, "3" to 1, "5" to 1), app.getSharedPreferences("FLYBUY_NOTIFY_CAMPAIGN_TRIGGERS", 0).all)
  }

  @Test
  fun siteGeofencesOfTheDeprecatedCalls() {
    manager.configure(app)
    var error: SdkError? = NotifyError(NotifyErrorType.NOT_ENABLED)
    // error starts non-null, so the REACHED_THE_MAXIMUM_NUMBER_OF_SITES check also proves that the
    // callback ran for six sites.
    manager.createForSites(List(6) { nearSite }, info) { error = it }
    assertEquals(NotifyError(NotifyErrorType.REACHED_THE_MAXIMUM_NUMBER_OF_SITES), error)
    // The 2 km circle contains nearSite, about 0.6 km from its centre, but not farSite, about 10
    // km away.
    manager.createForSitesInRegion(CircularRegion(40.71, -74.0, 2000f), info) { sites, _ -> assertEquals(listOf(7), sites!!.map { it.id }) }
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    await { notifications.isNotEmpty() }
    // Site notifications share one fixed id, and their data map arrives as intent extras.
    val tapped = tap(NotifyManager.NOTIFICATION_ID_FLYBUY_NOTIFY)
    assertEquals("Welcome" to "42", notifications.single().extras.getString("android.title") to tapped.getStringExtra("order"))
    assertTrue(manager.isFlybuyNotifyIntent(tapped))
    // clear reports no error and removes every registered geofence.
    manager.clear { error = it }
    assertNull(error)
    assertTrue(GeofencingClient.getRegistered().isEmpty())

    // notification info that cannot be parsed posts nothing
    geofences(PendingIntent.getBroadcast(app, 7, Intent(app, GeofenceBroadcastReceiver::class.java).setAction(NotifyManager.ACTION_GEOFENCE_V1_EVENT)
      .putExtra(NotifyManager.INTENT_EXTRA_NOTIFICATION_INFO, "{broken"), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE), "7")
    // This geofence's notification info is unparseable JSON, so entering must post nothing.
    nm.cancelAll()
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(notifications.isEmpty())
  }

  @Test
  fun beaconScansPostTheCampaignOfABeaconWithMajorAndMinor() {
    // Bluetooth is enabled before configuring so that beacon scanning can start.
    shadowOf(bluetooth).setEnabled(true)
    configured()
    val scanner = shadowOf(bluetooth.bluetoothLeScanner)
    val scanWork = "flybuy_notify_beacon_scan"
    await { scanner.scanCallbacks.size == 1 }
    // The scan record carries the beacon UUID that campaign() gives beacon campaigns; the tap
    // below is expected to hold major 5 and minor 9.
    val record = byteArrayOf(27, 0xFF.toByte(), 0x18, 0x01, 0xBE.toByte(), 0xAC.toByte()) +
      "2f234454cf6d4a0fadf2f4911ba9ffa6".chunked(2).map { it.toInt(16).toByte() } + byteArrayOf(0, 5, 0, 9, -59, 0)
    val seen = ScanResult(bluetooth.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -60, 0)
    scanner.scanCallbacks.single().onScanResult(1, seen)
    await { notifications.any { it.extras.getString("android.title") == "Whopper 2" } }
    // tap(2) reads campaign 2's notification, since its id is the campaign id.
    assertEquals(5 to 9, tap(2).let { it.getIntExtra(NotifyManager.INTENT_EXTRA_BEACON_MAJOR, 0) to it.getIntExtra(NotifyManager.INTENT_EXTRA_BEACON_MINOR, 0) })
    // once: a trigger of another day counts too
    triggeredYesterday()
    nm.cancelAll()
    scanner.scanCallbacks.single().onScanResult(1, seen)
    assertTrue(notifications.isEmpty())
    // Cancelling the unique scan work is expected to stop the scan and remove its callback.
    WorkManager.getInstance(app).cancelUniqueWork(scanWork)
    await { scanner.scanCallbacks.isEmpty() }

    // Starting BeaconService with the start extra registers one scan callback, and the stop extra
    // removes it.
    val service = Robolectric.buildService(BeaconService::class.java,
      Intent().putExtra(BeaconService.EXTRA_BEACON_SERVICE_START_SCANNING, true)).create().startCommand(0, 1)
    assertEquals(1, scanner.scanCallbacks.size)
    service.withIntent(Intent().putExtra(BeaconService.EXTRA_BEACON_SERVICE_STOP_SCANNING, true)).startCommand(0, 2)
    assertTrue(scanner.scanCallbacks.isEmpty())

    // A permission change starts scanning again.
    manager.onPermissionChanged()
    await { scanner.scanCallbacks.size == 1 }
    WorkManager.getInstance(app).cancelUniqueWork(scanWork)
    // onStopped is called before doWork, so doWork must return rather than keep scanning; a thread
    // still alive after 9 s fails the test.
    val worker = TestListenableWorkerBuilder.from(app, BeaconScanWorker::class.java).build()
    worker.onStopped()
    assertFalse(thread { worker.doWork() }.apply { join(9000) }.isAlive)
  }
}
