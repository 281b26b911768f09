package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import java.nio.ByteBuffer
import java.util.UUID

/** Holds the presence UUID and the active locator, and makes locators. */
internal class LocatorManager(
    val presenceUUID: UUID,
    val serviceInterface: ServiceInterface,
) {
    var activeLocator: PresenceLocator? = null

    /**
     * The advertising bytes are the 20 that PresenceService puts after its 2-byte prefix: the
     * presence UUID (16 bytes), then the identifier in 4 bytes (cut, or zero-filled at the end).
     */
    fun createLocator(
        presenceIdentifier: ByteArray,
        payload: String?,
        callback: (PresenceLocator?, SdkError?) -> Unit
    ) {
        val advertisingBytes = ByteBuffer.allocate(20)
            .putLong(presenceUUID.mostSignificantBits)
            .putLong(presenceUUID.leastSignificantBits)
            .put(presenceIdentifier.copyOf(4))
            .array()
        callback(PresenceLocator(presenceUUID, advertisingBytes, payload), null)
    }
}
