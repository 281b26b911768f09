// Stand-in for the pickup SDK's core (not in these sources, not served): the base of the errors
// the SDK hands to an app. code is the server's status for a failed request, 0 for the SDK's own.
package com.radiusnetworks.flybuy.sdk.data.common

open class SdkError(val code: Int = 0)
