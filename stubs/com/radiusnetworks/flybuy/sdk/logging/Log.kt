// Stand-in for the pickup SDK's core (not in these sources, not served): its logging, to Android's
// log under the tag "FlyBuy" (the caller's class name after it, where one is given).
package com.radiusnetworks.flybuy.sdk.logging

import android.util.Log

private const val TAG = "FlyBuy"

private fun tag(source: Any) = "$TAG/${source.javaClass.simpleName}"

fun logv(source: Any, debugOnly: Boolean, message: String) {
    Log.v(tag(source), message)
}

fun logv(debugOnly: Boolean, message: String) {
    Log.v(TAG, message)
}

fun logd(debugOnly: Boolean, message: String) {
    Log.d(TAG, message)
}

fun loge(source: Any, debugOnly: Boolean, message: String) {
    Log.e(tag(source), message)
}

fun loge(source: Any, debugOnly: Boolean, throwable: Throwable, message: String) {
    Log.e(tag(source), message, throwable)
}

fun loge(debugOnly: Boolean, throwable: Throwable) {
    Log.e(TAG, throwable.message, throwable)
}
