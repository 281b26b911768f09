// Stand-in for the pickup SDK's core (not in these sources, not served): a misuse of the SDK.
package com.radiusnetworks.flybuy.sdk.exceptions

class FlyBuyRuntimeException(message: String) : RuntimeException(message)
