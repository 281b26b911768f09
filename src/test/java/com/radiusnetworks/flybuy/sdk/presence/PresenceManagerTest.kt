/*
 * Tests PresenceManager and PresenceService under Robolectric, with ShadowAdvertiser replacing the
 * BLE advertiser so that tests can see which advertising sets are live and what they carry. Before
 * each test, newProcess clears that map, resets the PresenceManager singleton, and sets up granted
 * permissions, an enabled adapter with multiple-advertisement support, and a battery capacity of
 * 87. configuredLocator makes a locator whose listener records every callback in heard. Manager
 * calls reach PresenceService as started intents, so runService runs the next pending one on a
 * single reused service controller.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.bluetooth.le.BluetoothLeAdvertiser
import android.bluetooth.le.PeriodicAdvertisingParameters
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyInitializationException
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyRuntimeException
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The device's advertiser: the advertising sets started and not stopped yet, with their data. */
@Implements(BluetoothLeAdvertiser::class)
class ShadowAdvertiser {
  companion object {
    /**
     * Shared by every test because it lives in the companion object, which is why newProcess
     * clears it.
     */
    val sets = mutableMapOf<AdvertisingSetCallback, AdvertiseData?>()
  }

  /**
   * Only the data and the callback are kept; a second start with the same callback replaces the
   * stored data.
   */
  @Implementation
  fun startAdvertisingSet(parameters: AdvertisingSetParameters, data: AdvertiseData?, scanResponse: AdvertiseData?, periodicParameters: PeriodicAdvertisingParameters?,
    periodicData: AdvertiseData?, duration: Int, maxEvents: Int, callback: AdvertisingSetCallback) {
    sets[callback] = data
  }

  @Implementation
  fun stopAdvertisingSet(callback: AdvertisingSetCallback) {
    sets.remove(callback)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAdvertiser::class])
class PresenceManagerTest {
  private val app = RuntimeEnvironment.getApplication()
  private val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
  private val uuid = UUID.fromString("4f3b5c10-0d6a-4b7e-9c55-3a1e2f6d7c88")
  /**
   * Listener callbacks in arrival order; onFailure casts to PresenceError, so any other SdkError
   * type would throw ClassCastException here.
   */
  private val heard = mutableListOf<String>()
  /**
   * Kept across runService calls so that later intents reach the same service instance, as they do
   * for a running service.
   */
  private var service: ServiceController<PresenceService>? = null
  /**
   * A getter, so each use fetches the current instance after newProcess has dropped the old one.
   */
  private val manager get() = PresenceManager.getInstance()

  private val listener = object : PresenceLocatorListener {
    override fun onStarted(locator: PresenceLocator) { heard.add("started") }
    override fun onStopped(locator: PresenceLocator) { heard.add("stopped") }
    override fun onEvent(locator: PresenceLocator, type: Int) { heard.add("event $type") }
    override fun onFailure(locator: PresenceLocator, error: SdkError) { heard.add((error as PresenceError).type.name) }
  }

  @Before
  fun newProcess() {
    ShadowAdvertiser.sets.clear()
    // Clears SingletonHolder's private instance field on the PresenceManager companion, so the
    // next getInstance builds a fresh, unconfigured manager; otherwise a second test's configure
    // would throw FlyBuyRuntimeException.
    SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(PresenceManager, null)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    shadowOf(adapter).setEnabled(true)
    shadowOf(adapter).setIsMultipleAdvertisementSupported(true)
    // This value reappears as the final byte of the advertised data.
    shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 87)
  }

  private fun configuredLocator(): PresenceLocator {
    manager.configure(app, uuid)
    var created: PresenceLocator? = null
    // The callback must have run before this call returns; otherwise created!! below throws
    // NullPointerException.
    manager.createLocatorWithIdentifier(byteArrayOf(0, 7, 1, 2), "order 42") { locator, error ->
      assertNull(error)
      created = locator
    }
    return created!!.also { it.listener = listener }
  }

  /** Android runs the service for the intent the manager started it with. */
  private fun runService(): PresenceService {
    // Takes the oldest started-service intent not yet consumed, or null if there is none.
    val intent = shadowOf(app).nextStartedService
    // The first call builds and creates the service; later calls reuse it and deliver the new
    // intent. The start id is always 1.
    service = (service ?: Robolectric.buildService(PresenceService::class.java, intent).create()).withIntent(intent).startCommand(0, 1)
    return service!!.get()
  }

  /**
   * The same start-advertising extra the manager sends, sent straight to the service instead.
   */
  private val startIntent get() = Intent(app, PresenceService::class.java).putExtra("extra_presence_service_start_advertising", true)

  /**
   * single() fails unless exactly one advertising set is live; reads the manufacturer data stored
   * under 0x0118.
   */
  private val advertised get() = ShadowAdvertiser.sets.values.single()!!.manufacturerSpecificData[0x0118]

  /**
   * Reads the service's private gattServer field by reflection, so renaming that field breaks
   * these tests.
   */
  private fun gattServer(presence: PresenceService) =
    PresenceService::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(presence) as BluetoothGattServer

  @Test
  fun configureOnceAndNothingBeforeIt() {
    // Before configure, both create and stop throw; after it, a second configure throws while the
    // first UUID is kept.
    assertThrows(FlyBuyInitializationException::class.java) { manager.createLocatorWithIdentifier(byteArrayOf(1)) { _, _ -> } }
    assertThrows(FlyBuyInitializationException::class.java) { manager.stop() }
    configuredLocator()
    assertThrows(FlyBuyRuntimeException::class.java) { manager.configure(app, uuid) }
    assertEquals(uuid, manager.presenceUUID)
  }

  @Test
  fun startAdvertisesInTheForegroundAndStopEndsIt() {
    val locator = configuredLocator()
    manager.start(locator)
    val presence = runService()
    assertEquals(app.getString(R.string.notif_flybuy_presence_service_title),
      shadowOf(presence).lastForegroundNotification.extras.getString("android.title"))
    // The GATT service is registered under the presence UUID.
    val gattService = gattServer(presence).getService(uuid)
    assertEquals(2, gattService.characteristics.size)
    // Expected advertisement of 24 bytes: two fixed bytes, the 16 UUID bytes parsed from hex pairs
    // of its dashless string, the identifier 0,7,1,2, then -59 and the battery capacity 87.
    val expected = byteArrayOf(0xbe.toByte(), 0xac.toByte()) + uuid.toString().replace("-", "").chunked(2)
      .map { it.toInt(16).toByte() } + byteArrayOf(0, 7, 1, 2, -59, 87)
    assertArrayEquals(expected, advertised)
    assertEquals(1, ShadowAdvertiser.sets.size)
    assertEquals(listOf("started"), heard)
    assertEquals(locator, manager.active)
    val first = gattServer(presence)
    // A second start intent while the service runs closes the first GATT server and reports
    // started again.
    app.startService(startIntent)
    runService()
    assertTrue(shadowOf(first).isClosed)

    // stop returns null on success, and the stop intent then ends advertising and stops the
    // service itself; a second stop returns LOCATOR_NOT_STARTED.
    assertNull(manager.stop())
    runService()
    assertEquals(0, ShadowAdvertiser.sets.size)
    assertTrue(shadowOf(presence).isStoppedBySelf)
    assertEquals(listOf("started", "started", "stopped"), heard)
    assertEquals(PresenceError(PresenceErrorType.LOCATOR_NOT_STARTED), manager.stop())
  }

  @Test
  fun startFailsWithoutPermissionWhileRunningWithBluetoothOffAndWithoutBle() {
    val locator = configuredLocator()
    // Without the advertise permission, start reports BLUETOOTH_INSUFFICIENT_PERMISSION and no
    // service is started.
    shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    manager.start(locator)
    assertNull(shadowOf(app).nextStartedService)
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_ADVERTISE)
    manager.createLocatorWithIdentifier(byteArrayOf(9)) { other, _ -> manager.start(other!!) }
    manager.stop()
    runService()
    app.startService(startIntent)
    runService()
    shadowOf(adapter).setEnabled(false)
    manager.start(locator)
    runService()
    manager.stop()
    runService()
    shadowOf(adapter).setEnabled(true)
    // Without multiple-advertisement support, this start ends as BLE_UNSUPPORTED, the last entry
    // heard.
    shadowOf(adapter).setIsMultipleAdvertisementSupported(false)
    manager.start(locator)
    runService()
    // Failures appear as their PresenceErrorType names, interleaved with the stops the listener
    // hears.
    assertEquals(listOf("BLUETOOTH_INSUFFICIENT_PERMISSION", "LOCATOR_ALREADY_STARTED", "stopped",
      "BLUETOOTH_IS_DISABLED", "stopped", "BLE_UNSUPPORTED"), heard)
  }

  @Test
  fun gattReadsWritesAndBluetoothStateChanges() {
    val locator = configuredLocator()
    manager.start(locator)
    val presence = runService()
    val server = shadowOf(gattServer(presence))
    val device = adapter.getRemoteDevice("00:11:22:33:44:55")
    val characteristics = gattServer(presence).getService(uuid).characteristics
    // Characteristic 0 answers with the locator's advertising bytes and characteristic 1 with its
    // name. A read at offset 6 of "order 42" (8 bytes) returns bytes 6 to 7, "42".
    server.gattServerCallback.onCharacteristicReadRequest(device, 1, 0, characteristics[0])
    server.gattServerCallback.onCharacteristicReadRequest(device, 2, 0, characteristics[1])
    server.gattServerCallback.onCharacteristicReadRequest(device, 5, 6, characteristics[1])
    assertArrayEquals(locator.advertisingBytes, server.responses[0])
    assertEquals("order 42" to "42", String(server.responses[1]) to String(server.responses[2]))
    // A one-byte write of 5 is heard as event 5; the two-byte write that follows produces no
    // event.
    server.notifyOnCharacteristicWriteRequest(device, 3, characteristics[0], false, true, 0, byteArrayOf(5))
    server.notifyOnCharacteristicWriteRequest(device, 4, characteristics[0], false, true, 0, byteArrayOf(5, 6))
    assertEquals(listOf("started", "event 5"), heard)

    // The broadcast is delivered through the main looper, hence the idle. Off removes the
    // advertising set and reports BLUETOOTH_IS_DISABLED; on restarts it and reports started.
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(0, ShadowAdvertiser.sets.size)
    app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(1, ShadowAdvertiser.sets.size)
    assertEquals(listOf("started", "event 5", "BLUETOOTH_IS_DISABLED", "started"), heard)
  }
}
