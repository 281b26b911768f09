package com.radiusnetworks.flybuy.sdk.notify.beacon

/** BeaconService's scan refresh: the scan is started anew. */
internal class BeaconServiceCallback(private val service: BeaconService) : () -> Unit {
    override fun invoke() {
        BeaconNotifier.stopScanning(service)
        BeaconNotifier.startScanning(service, this)
    }
}
