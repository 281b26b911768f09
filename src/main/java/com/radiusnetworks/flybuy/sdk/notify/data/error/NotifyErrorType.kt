/*
 * The ways a notify call can fail, carried inside NotifyError.
 */
package com.radiusnetworks.flybuy.sdk.notify.data.error

enum class NotifyErrorType {
    NOT_ENABLED,
    NO_LOCATION_PERMISSION,
    LOCATION_UNAVAILABLE,
    REACHED_THE_MAXIMUM_NUMBER_OF_SITES,
}
