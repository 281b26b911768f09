package com.radiusnetworks.flybuy.sdk.presence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

/** An error of the presence part of the SDK. */
public data class PresenceError(val type: PresenceErrorType) : SdkError()
