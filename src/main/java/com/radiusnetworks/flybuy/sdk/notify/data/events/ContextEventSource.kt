package com.radiusnetworks.flybuy.sdk.notify.data.events

import android.content.Context
import android.os.Build

/** What every event tells of the app and the device it runs on. */
internal class ContextEventSource(val context: Context) {
    fun data(): Map<String, String> = mapOf(
        "platform" to "android",
        "osVersion" to Build.VERSION.RELEASE,
        "deviceModel" to Build.MODEL,
        "appId" to context.packageName,
    )
}
