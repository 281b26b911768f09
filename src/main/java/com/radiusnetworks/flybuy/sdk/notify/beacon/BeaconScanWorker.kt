package com.radiusnetworks.flybuy.sdk.notify.beacon

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.radiusnetworks.flybuy.sdk.logging.logd

import java.util.concurrent.CountDownLatch

class BeaconScanWorker(
    context: Context,
    workerParams: WorkerParameters
) : Worker(
    /* appContext = */ context,
    /* workerParams = */ workerParams,
) {
    companion object {
        const val DEFAULT_ID = 0
    }

    // Made with the worker, so a stop that comes before or during doWork counts down this same latch.
    private val scanLatch = CountDownLatch(1)

    override fun onStopped() {
        super.onStopped()
        logd(true, "onStopped: Stopping scan")
        BeaconNotifier.stopScanning(applicationContext)
        scanLatch.countDown()
    }

    private fun startScan() {
        // On refresh the current scan is stopped and a new one started
        val started = BeaconNotifier.startScanning(applicationContext) {
            BeaconNotifier.stopScanning(applicationContext)
            startScan()
        }

        // When the scan cannot start, the latch is released so doWork returns instead of waiting
        // for a stop.
        if (!started) {
            scanLatch.countDown()
            BeaconNotifier.onScanNotStarted(applicationContext)
        }
    }

    override fun doWork(): Result {
        logd(true, "doWork: Started to work")

        try {
            startScan()
            // This blocks the worker thread until onStopped or a failed start counts the latch
            // down, so the scan lasts as long as the work runs.
            scanLatch.await()
            logd(true, "doWork: Latch released")
        } catch (e: InterruptedException) {
            logd(true, "doWork: Latch interrupted")
            e.printStackTrace()
        }
        // Success is returned even if the wait was interrupted.
        return Result.success()
    }
}
