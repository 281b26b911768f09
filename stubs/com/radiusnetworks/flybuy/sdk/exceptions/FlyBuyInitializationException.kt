// Stand-in for the pickup SDK's core (not in these sources, not served): a manager used before it
// was configured.
package com.radiusnetworks.flybuy.sdk.exceptions

class FlyBuyInitializationException(className: String, methodToCall: String) :
    IllegalStateException("$className is not initialized: call $methodToCall first.")
