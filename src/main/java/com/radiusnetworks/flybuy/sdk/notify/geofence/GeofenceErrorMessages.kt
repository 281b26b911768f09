/*
 * GeofenceTask is a Runnable with a failure path. runTask checks the fine location permission
 * before running one, and a missing permission becomes a NO_LOCATION_PERMISSION failure instead of
 * a thrown exception. errorMessage turns a geofencing error code, or its absence, into text.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.content.Context
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyError
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.util.hasFineLocationPermission

/** A piece of geofence work that needs the location permission. */
internal interface GeofenceTask : Runnable {
    fun fail(error: SdkError)
}

internal object GeofenceErrorMessages {

    /** Runs the task; without the location permission it fails with NO_LOCATION_PERMISSION. */
    fun runTask(manager: NotifyManager, task: GeofenceTask) {
        // A SecurityException thrown inside task.run takes the same path as a missing permission;
        // any other exception is not caught and reaches the caller.
        try {
            if (!manager.applicationContext.hasFineLocationPermission()) {
                throw SecurityException("ACCESS_FINE_LOCATION is not granted")
            }
            task.run()
        } catch (e: SecurityException) {
            loge(this, true, e, "Geofences need the location permission")
            task.fail(NotifyError(NotifyErrorType.NO_LOCATION_PERMISSION))
        }
    }

    /** What a geofencing error code of Play services means. */
    fun errorMessage(context: Context, errorCode: Int?) = when (errorCode) {
        1000 -> "Geofence service is not available now"
        1001 -> "Your app has registered too many geofences"
        1002 -> "You have provided too many PendingIntents to the addGeofences() call"
        // null covers the case with no code to read; every code not listed, such as 0, gets the
        // generic message.
        null -> "The intent carries no geofencing event"
        else -> "Unknown error: the Geofence service is not available now"
    }
}
