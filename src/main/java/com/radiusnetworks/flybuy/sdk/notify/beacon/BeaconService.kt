/*
 * Runs beacon scanning in an Android Service driven by intent extras. When the stop extra is true,
 * onStartCommand stops scanning and the service. When the start extra is true, it restarts
 * scanning. Otherwise it only stops the service. The stop extra is checked first, so it wins if
 * both are set.
 */
package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.radiusnetworks.flybuy.sdk.logging.logd

class BeaconService : Service() {
    companion object {
        const val EXTRA_BEACON_SERVICE_STOP_SCANNING = "extra_beacon_service_stop_scanning"
        const val EXTRA_BEACON_SERVICE_START_SCANNING = "extra_beacon_service_start_scanning"
    }

    private val binder = LocalBinder()

    inner class LocalBinder : Binder()

    override fun onBind(intent: Intent): IBinder = binder

    private fun stopBeaconing() {
        logd(true, "Stopping beaconing...")
        BeaconNotifier.stopScanning(this)
    }

    /**
     * Scanning is always stopped before it is restarted. If BeaconNotifier.startScanning reports
     * that it did not start, the service stops itself.
     */
    private fun refreshBeacons() {
        logd(true, "Refreshing beacons...")
        stopBeaconing()

        val started = BeaconNotifier.startScanning(
            this,
            BeaconServiceCallback(this),
        )

        if (!started) {
            logd(true, "Stopping beacon service...")
            stopBeaconing()
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logd(true, "Starting beacon service...")

        when {
            intent?.getBooleanExtra(EXTRA_BEACON_SERVICE_STOP_SCANNING, false) == true -> {
                logd(true, "Stopping beacon service...")
                stopBeaconing()
                stopSelf()
            }

            intent?.getBooleanExtra(EXTRA_BEACON_SERVICE_START_SCANNING, false) == true -> {
                refreshBeacons()
            }

            else -> stopSelf()
        }

        // If the system kills the service, it restarts it and redelivers the last intent.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        logd(true, "onDestroy")
        stopBeaconing()
        super.onDestroy()
    }
}
