/*
 * The kinds of presence failure that a PresenceError carries.
 */
package com.radiusnetworks.flybuy.sdk.presence

public enum class PresenceErrorType {
    BLUETOOTH_INSUFFICIENT_PERMISSION,
    BLUETOOTH_IS_DISABLED,
    BLE_UNSUPPORTED,
    LOCATOR_ALREADY_STARTED,
    LOCATOR_NOT_STARTED,
}
