package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import java.util.UUID

/** Hears what happens to a started [PresenceLocator]. */
public interface PresenceLocatorListener {
    fun onStarted(locator: PresenceLocator)

    fun onStopped(locator: PresenceLocator)

    /** A central wrote one byte to the identifier characteristic. */
    fun onEvent(locator: PresenceLocator, type: Int)

    fun onFailure(locator: PresenceLocator, error: SdkError)
}

/**
 * What a device advertises while it is started: the presence UUID and its identifier in the
 * manufacturer data, and a GATT service whose identifier characteristic answers the same bytes and
 * whose payload characteristic answers [payload].
 */
public class PresenceLocator internal constructor(
    presenceUUID: UUID,
    internal val advertisingBytes: ByteArray,
    public val payload: String?,
) {
    public var listener: PresenceLocatorListener? = null

    internal val gattUUID: UUID = presenceUUID
    internal val identifierCharUUID: UUID = UUID.fromString("8a6c1f0e-3b7d-4c2a-9f51-2d4e6b8a0c01")
    internal val payloadCharUUID: UUID = UUID.fromString("8a6c1f0e-3b7d-4c2a-9f51-2d4e6b8a0c02")

    /** The measured signal strength at one metre, in dBm. */
    internal val referenceRssi: Int = -59
}
