// Stand-in for the pickup server (not reachable from here), in the process: it holds the
// campaigns and sites that an app's example or a test gives it, answers with the sites within a
// radius of a point (nearest first), and keeps the events it receives.
package com.radiusnetworks.flybuy.api

import android.location.Location
import com.radiusnetworks.flybuy.api.model.NotifyCampaign
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import java.util.concurrent.CopyOnWriteArrayList

object NotifyApi {
    val campaigns = CopyOnWriteArrayList<NotifyCampaign>()
    val sites = CopyOnWriteArrayList<Site>()
    val events = CopyOnWriteArrayList<Map<String, Any?>>()

    fun fetchCampaigns(): List<NotifyCampaign> = campaigns.toList()

    /** The sites within the radius of the point, nearest first. */
    fun fetchSites(latitude: Double, longitude: Double, radiusMeters: Float): List<Site> = sites.map { site ->
        val distance = FloatArray(1)
        Location.distanceBetween(latitude, longitude, site.latitude, site.longitude, distance)
        site to distance[0]
    }.filter { it.second <= radiusMeters }.sortedBy { it.second }.map { it.first }

    fun postEvents(received: List<Map<String, Any?>>) {
        events.addAll(received)
    }
}
