/*
 * A GeofenceTask for GeofenceErrorMessages.runTask: run clears the site geofences and reports
 * success with a null error, and fail hands the error to the same callback.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

/** Removes the site geofences that createForSites and createForSitesInRegion registered. */
internal class GeofenceClearTask(
    private val callback: (SdkError?) -> Unit,
    private val manager: NotifyManager,
) : GeofenceTask {
    override fun run() {
        clearSiteGeofences(manager.applicationContext)
        callback(null)
    }

    override fun fail(error: SdkError) = callback(error)
}
