/*
 * run fetches the server's sites within the region's radius on the calling thread and keeps the
 * first manager.maxSites in the order returned. It registers a geofence for each and hands the
 * kept sites to the callback, while fail reports null sites with the error.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager

/** Registers the site geofences for the server's sites in the region, the nearest maxSites of them. */
internal class GeofenceRegionTask(
    private val callback: (List<Site>?, SdkError?) -> Unit,
    private val manager: NotifyManager,
    private val region: CircularRegion,
    private val notificationInfo: NotificationInfo,
) : GeofenceTask {
    override fun run() {
        // A maxSites above the count keeps every site; 0 keeps none, so nothing is registered and
        // an empty list is reported.
        val sites = NotifyApi.fetchSites(region.latitude, region.longitude, region.radius).take(manager.maxSites)
        registerSiteGeofences(manager.applicationContext, sites, notificationInfo)
        callback(sites, null)
    }

    override fun fail(error: SdkError) = callback(null, error)
}
