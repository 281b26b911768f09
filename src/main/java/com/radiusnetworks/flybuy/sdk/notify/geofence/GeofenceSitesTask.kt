/*
 * registerSiteGeofences adds one enter geofence per site, each with its own broadcast
 * PendingIntent, and adds the site ids to a string set in notify preferences. clearSiteGeofences
 * removes the geofences by the ids in that set and then drops the set. GeofenceSitesTask runs the
 * register step for a given list under GeofenceErrorMessages.runTask and reports a null error once
 * it returns.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.util.notifyPreferences

/**
 * Fixed for every site geofence; campaign geofences in SyncLocationJob take the campaign's own
 * radius instead.
 */
private const val SITE_GEOFENCE_RADIUS_METERS = 100f
private const val V1_SITE_IDS = "FLYBUY_NOTIFY_V1_SITE_IDS"

/**
 * Registers a geofence around each site (request id: the site id) whose entry posts the
 * notification; the intent carries the notification as JSON and the site id as a string.
 */
internal fun registerSiteGeofences(context: Context, sites: List<Site>, notificationInfo: NotificationInfo) {
    val client = LocationServices.getGeofencingClient(context)
    sites.forEach { site ->
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
            .setAction(GeofenceBroadcastReceiver.ACTION_GEOFENCE_EVENT)
            .putExtra(GeofenceBroadcastReceiver.EXTRA_NOTIFICATION_INFO, Gson().toJson(notificationInfo))
            .putExtra(NotifyManager.INTENT_EXTRA_SITE_ID, site.id.toString())
        // Each site gets its own request code, base plus site id, and so its own PendingIntent.
        // With one shared code, FLAG_UPDATE_CURRENT would overwrite the extras and every geofence
        // would report the last site's id. FLAG_MUTABLE lets Play services add the geofencing
        // event to the intent.
        val pendingIntent = PendingIntent.getBroadcast(context, NotifyManager.PENDING_INTENT_GEOFENCE_REQUEST_CODE + site.id,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val geofence = Geofence.Builder().setRequestId(site.id.toString())
            .setCircularRegion(site.latitude, site.longitude, SITE_GEOFENCE_RADIUS_METERS)
            .setExpirationDuration(Geofence.NEVER_EXPIRE)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
        // INITIAL_TRIGGER_ENTER fires at once for a device already inside the circle, not only on
        // a later crossing.
        client.addGeofences(GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
            .addGeofences(listOf(geofence)).build(), pendingIntent)
    }
    // The set union drops duplicates: stored {"3"} plus sites 3 and 7 gives {"3", "7"}, and ids
    // build up across calls until clearSiteGeofences.
    val ids = context.notifyPreferences().getStringSet(V1_SITE_IDS, emptySet())!! + sites.map { it.id.toString() }
    context.notifyPreferences().edit().putStringSet(V1_SITE_IDS, ids).apply()
}

/** Removes every site geofence registered by [registerSiteGeofences]. */
internal fun clearSiteGeofences(context: Context) {
    // Only ids from this set are removed, so campaign geofences named "campaignId:siteId" by
    // SyncLocationJob stay registered.
    val ids = context.notifyPreferences().getStringSet(V1_SITE_IDS, emptySet())!!.toList()
    LocationServices.getGeofencingClient(context).removeGeofences(ids)
    context.notifyPreferences().edit().remove(V1_SITE_IDS).apply()
}

internal class GeofenceSitesTask(
    private val callback: (SdkError?) -> Unit,
    private val manager: NotifyManager,
    private val sites: List<Site>,
    private val notificationInfo: NotificationInfo,
) : GeofenceTask {
    override fun run() {
        registerSiteGeofences(manager.applicationContext, sites, notificationInfo)
        callback(null)
    }

    override fun fail(error: SdkError) = callback(error)
}
