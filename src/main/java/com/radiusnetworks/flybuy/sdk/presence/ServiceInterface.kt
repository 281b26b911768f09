package com.radiusnetworks.flybuy.sdk.presence

/** Starts and stops the advertising of the active locator. */
internal interface ServiceInterface {
    fun startAdvertising()

    fun stopAdvertising()
}
