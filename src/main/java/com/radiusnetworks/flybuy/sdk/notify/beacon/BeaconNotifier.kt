/*
 * start and stop manage the unique scan work and the BeaconService. startScanning and stopScanning
 * run the Bluetooth LE scan itself, and BeaconServiceCallback calls them with the service.
 * startScanning reads the beacon campaigns once, keys them by UUID, and installs a callback that
 * parses each advertisement, checks the campaign's trigger history and posts its notification.
 * scanCallback is the only state the two scan methods share, and both synchronize on the object.
 * stopScanning must come before a new startScanning, because a second start overwrites the stored
 * callback.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Scans for the beacons of the beacon campaigns: manufacturer 0x0118 data of 0xBE 0xAC, the
 * campaign's beacon UUID, then major and minor. A campaign's beacon seen posts its notification
 * as its repeatability allows, as a geofence entry does.
 */
internal object BeaconNotifier {
    private const val MANUFACTURER_ID = 0x0118
    private const val SCAN_WORK = "flybuy_notify_beacon_scan"
    /**
     * Set only once a scan has started and cleared by stopScanning; stopScan needs this exact
     * object to end that scan.
     */
    private var scanCallback: ScanCallback? = null

    /** Scans in the background, as a worker, until [stop]; a scan already running goes on. */
    fun start(context: Context) {
        // KEEP leaves a pending or running scan worker in place and drops this request, so
        // repeated start calls do not stack workers.
        WorkManager.getInstance(context).enqueueUniqueWork(SCAN_WORK, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<BeaconScanWorker>().build())
    }

    fun stop(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(SCAN_WORK)
        context.stopService(Intent(context, BeaconService::class.java))
    }

    /**
     * Null when the device has no Bluetooth adapter, the adapter is off, or it gives no LE
     * scanner; startScanning then returns false.
     */
    private fun scanner(context: Context) =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner

    /** Starts a scan; false when it cannot: no permission, Bluetooth off, or no beacon campaign. */
    @Synchronized
    fun startScanning(context: Context, onRefresh: () -> Unit): Boolean {
        val scanner = scanner(context)
        // BLUETOOTH_SCAN is a runtime permission only from Android 12 (S) on, so earlier versions
        // count as permitted.
        val permitted = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
        val notifyOperation = NotifyManager.getInstance().notifyOperation
        // The Room query runs on the IO dispatcher while this thread blocks. The map is built
        // once, so campaigns saved later are seen only after the scan restarts. Campaigns without
        // a UUID are skipped, two campaigns sharing a UUID leave only the later one, and a
        // malformed UUID string makes UUID.fromString throw.
        val beacons = runBlocking(Dispatchers.IO) { notifyOperation.campaignDataSource.all() }
            .filter { it.targetingType == NotifyCampaignTargetingType.beacon && it.beaconUuid != null }
            .associateBy { UUID.fromString(it.beaconUuid) }
        if (scanner == null || !permitted || beacons.isEmpty()) {
            return false
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val data = ByteBuffer.wrap(result.scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID) ?: return)
                // The payload needs 22 bytes: 2 for 0xBEAC, 16 for the UUID, 2 for major and 2 for
                // minor. ByteBuffer reads big-endian by default, so bytes BE AC read as 0xBEAC.
                // Each read advances the position, so the reads below must keep this order.
                if (data.remaining() < 22 || data.short != 0xBEAC.toShort()) return
                // The two longs are the UUID's high and low 64 bits, the same value
                // UUID.fromString gives for the campaign's string; a beacon of no campaign is
                // ignored.
                val campaign = beacons[UUID(data.long, data.long)] ?: return
                val campaignId = campaign.id
                // Masking keeps the 16-bit value unsigned: bytes FF FE read as short -2 and become
                // 65534.
                val major = data.short.toInt() and 0xFFFF
                val minor = data.short.toInt() and 0xFFFF
                // daily triggers when no trigger event falls on today's date, and once triggers
                // only when the campaign has no trigger event at all. Any other repeatability
                // never triggers here.
                val shouldTrigger = when (campaign.repeatability) {
                    NotifyRepeatability.daily -> !notifyOperation.wasTriggeredToday(campaignId)
                    NotifyRepeatability.once -> notifyOperation.findTriggerEvent(campaignId) == null
                    else -> false
                }
                if (shouldTrigger) {
                    // Blocks until the trigger event is stored, so the next scan result for the
                    // same campaign already finds it and does not post again.
                    runBlocking { notifyOperation.createTriggerEvent(campaignId) }
                    // A beacon has no site, so the site id is null and the beacon's major and
                    // minor go along instead.
                    NotifyManager.getInstance().showCampaignNotificationIfNotDeferred(campaignId, null, major, minor)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                logd(true, "Beacon scan failed: $errorCode")
                // onRefresh lets the owner react to the failure; BeaconServiceCallback answers by
                // stopping and starting the scan again.
                onRefresh()
            }
        }
        // Only advertisements whose data for this manufacturer id begins with BE AC get through;
        // onScanResult still checks the length and prefix itself.
        val filter = ScanFilter.Builder().setManufacturerData(MANUFACTURER_ID, byteArrayOf(0xBE.toByte(), 0xAC.toByte())).build()
        scanner.startScan(listOf(filter), ScanSettings.Builder().build(), callback)
        scanCallback = callback
        return true
    }

    @Synchronized
    fun stopScanning(context: Context) {
        // With no stored scan this does nothing. If Bluetooth is now off, stopScan is skipped but
        // the callback is still forgotten.
        scanCallback?.let { scanner(context)?.stopScan(it) }
        scanCallback = null
    }

    fun onScanNotStarted(context: Context) {
        logd(true, "Beacon scan not started: no beacon campaign, no permission, or Bluetooth off")
    }
}
