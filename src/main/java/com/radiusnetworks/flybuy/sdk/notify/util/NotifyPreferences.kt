/*
 * Stores notify's last sync and request times as longs in one private shared-preferences file; the
 * writes use apply, which saves asynchronously.
 */
package com.radiusnetworks.flybuy.sdk.notify.util

import android.content.Context

internal fun Context.notifyPreferences() = getSharedPreferences("FLYBUY_NOTIFY_PREFS", Context.MODE_PRIVATE)

/**
 * Returns 0 until a sync time has been written.
 */
internal fun Context.getLastNotifySyncTime() = notifyPreferences().getLong("FLYBUY_NOTIFY_LAST_SYNC_TIME", 0L)

internal fun Context.setLastNotifySyncTime(time: Long) =
    notifyPreferences().edit().putLong("FLYBUY_NOTIFY_LAST_SYNC_TIME", time).apply()

internal fun Context.setLastNotifyRequestTime(time: Long) =
    notifyPreferences().edit().putLong("FLYBUY_NOTIFY_LAST_REQUEST_TIME", time).apply()
