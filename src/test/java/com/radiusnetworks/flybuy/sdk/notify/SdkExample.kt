/*
 * Runs the notify and presence parts of the SDK end to end under Robolectric, printing each step
 * rather than asserting anything. It grants permissions, fakes a last GPS fix and seeds NotifyApi
 * with a campaign and the two sites before NotifyManager is configured. A configuration paired
 * with a background_sync push then leads to geofence registration, a simulated entry at the near
 * site and a posted notification, whose tap intent goes back to handleNotification. Last, it
 * starts a presence locator and runs PresenceService for the start and the stop intents.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.GeofencingClient
import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.api.model.AppData
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig
import com.radiusnetworks.flybuy.sdk.data.push.FlybuyPushData
import com.radiusnetworks.flybuy.sdk.presence.PresenceLocator
import com.radiusnetworks.flybuy.sdk.presence.PresenceLocatorListener
import com.radiusnetworks.flybuy.sdk.presence.PresenceManager
import com.radiusnetworks.flybuy.sdk.presence.PresenceService
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK as an app uses it, printing what happens. Not part of the test run: see the README. */
@RunWith(RobolectricTestRunner::class)
class SdkExample {
  private val app = RuntimeEnvironment.getApplication()

  /**
   * Loops until the condition holds: each pass runs whatever the main looper has queued, then
   * sleeps 10 ms so work on other threads can move on. There is no time limit.
   */
  private fun waitFor(condition: () -> Boolean) {
    while (!condition()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
  }

  @Test
  fun pickup() {
    WorkManagerTestInitHelper.initializeTestWorkManager(app)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
      Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    // The customer's position; the geofences printed below are described as registered near it.
    shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
      Location(LocationManager.GPS_PROVIDER).apply { latitude = 40.7129; longitude = -74.0061 })
    NotifyApi.campaigns.add(campaign(1))
    NotifyApi.sites.addAll(listOf(nearSite, farSite))

    val notify = NotifyManager.getInstance()
    notify.configure(app)
    println("notify configured; the config arrives with a background_sync push")
    // The configuration is delivered by posting the response, paired with a background_sync push,
    // to FlyBuyCore.config, rather than by a network call.
    FlyBuyCore.config.post(AppResponse(AppData(5, NotifyConfig(1000f))) to FlybuyPushData("background_sync", true))
    waitFor { GeofencingClient.getRegistered().isNotEmpty() }
    println("geofences registered near the customer: ${GeofencingClient.getRegistered().keys}")

    // Simulates the device entering the geofence at the near site's coordinates.
    GeofencingClient.enter(app, nearSite.latitude, nearSite.longitude)
    val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    waitFor { notifications.getNotification(1) != null }
    val posted = notifications.getNotification(1)
    println("geofence entered at ${nearSite.name}: notification \"${posted.extras.getString("android.title")}\"")
    // The saved intent inside the notification's content PendingIntent is what a tap would
    // deliver, so handing it over plays the tap.
    println("notification tapped: handleNotification gives ${notify.handleNotification(shadowOf(posted.contentIntent).savedIntent)}")

    shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
    val presence = PresenceManager.getInstance()
    presence.configure(app, UUID.fromString("4f3b5c10-0d6a-4b7e-9c55-3a1e2f6d7c88"))
    // The callback receives either a locator or an error; the !! here assumes creation succeeded.
    presence.createLocatorWithIdentifier(byteArrayOf(0, 1, 0, 42), "order 42") { locator, _ ->
      locator!!.listener = object : PresenceLocatorListener {
        override fun onStarted(locator: PresenceLocator) = println("presence locator started: advertising")
        override fun onStopped(locator: PresenceLocator) = println("presence locator stopped")
        override fun onEvent(locator: PresenceLocator, type: Int) = println("presence event $type")
        override fun onFailure(locator: PresenceLocator, error: SdkError) = println("presence failed: $error")
      }
      presence.start(locator)
    }
    // start asked Android to start PresenceService, and nextStartedService takes that intent so
    // the service can run it as start id 1.
    val service = Robolectric.buildService(PresenceService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    presence.stop()
    // stop sends a second intent to the already running service, which the same controller
    // delivers as start id 2.
    service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
  }
}
