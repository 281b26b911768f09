/*
 * Rebuilds the campaign geofences from stored data: every active geofence-approach campaign
 * crossed with the sites from the last sites fetch. Two campaigns and three sites give six
 * geofences with ids such as "4:10", and a campaign with no radius uses 100 m.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import kotlinx.coroutines.CoroutineScope

private const val DEFAULT_CAMPAIGN_GEOFENCE_RADIUS_METERS = 100

/**
 * Registers a geofence per active geofence-approach campaign and nearby site (request id
 * "campaignId:siteId"), in place of the ones registered before.
 */
internal class SyncLocationJob(private val manager: NotifyManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val context = manager.applicationContext
        val sites = manager.notifyOperation.sitesFileSource.load()
        // invoke does not switch dispatchers, so this Room query runs in the caller's context,
        // which must be off the main thread.
        val geofences = manager.notifyOperation.campaignDataSource.all()
            .filter { it.targetingType == NotifyCampaignTargetingType.geofence_approach && it.active }
            .flatMap { campaign ->
                sites.map { site ->
                    Geofence.Builder().setRequestId("${campaign.id}:${site.id}")
                        .setCircularRegion(site.latitude, site.longitude,
                            (campaign.geofenceRadiusMeters ?: DEFAULT_CAMPAIGN_GEOFENCE_RADIUS_METERS).toFloat())
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build()
                }
            }
        // The intent has no extras and one fixed request code, so all campaign geofences share
        // this PendingIntent and are told apart only by the request ids in the event.
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java).setAction(NotifyManager.ACTION_GEOFENCE_CAMPAIGN_EVENT)
        val pendingIntent = PendingIntent.getBroadcast(context, NotifyManager.PENDING_INTENT_CAMPAIGN_GEOFENCE_REQUEST_CODE,
            intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
        val client = LocationServices.getGeofencingClient(context)
        // Removing by PendingIntent drops every geofence the previous run added before the new set
        // goes in; with no campaign or no site, the job ends after this removal.
        client.removeGeofences(pendingIntent)
        if (geofences.isNotEmpty()) {
            client.addGeofences(GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences).build(), pendingIntent)
        }
    }
}
