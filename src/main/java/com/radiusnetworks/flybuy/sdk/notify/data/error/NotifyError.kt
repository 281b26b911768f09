package com.radiusnetworks.flybuy.sdk.notify.data.error

import com.radiusnetworks.flybuy.sdk.data.common.SdkError

/** An error of the notify part of the SDK. */
data class NotifyError(val type: NotifyErrorType) : SdkError()
