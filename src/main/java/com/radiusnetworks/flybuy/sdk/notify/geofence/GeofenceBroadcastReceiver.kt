/*
 * Turns geofence broadcast intents into user notifications, acting only on enter transitions and
 * logging and stopping when the event is missing or carries an error. For the plain geofence
 * action it parses a JSON NotificationInfo extra and posts it with the intent's site id. For the
 * campaign action it decodes each triggering geofence's request id into a campaign and a site. It
 * then checks the campaign's repeatability against stored trigger events, and records a new
 * trigger before asking NotifyManager to show the campaign notification.
 */
package com.radiusnetworks.flybuy.sdk.notify.geofence

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import com.google.gson.Gson
import com.radiusnetworks.flybuy.api.model.NotifyRepeatability
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.util.NotificationPoster
import kotlinx.coroutines.runBlocking

/**
 * Receiver for geofence transition changes.
 * Receives geofence transition events, called by the [GeofencingClient].
 */
class GeofenceBroadcastReceiver : BroadcastReceiver() {

    /**
     * Receive geofence transition events.
     * Issue notifications after a user enters a registered geofence.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_GEOFENCE_EVENT -> {
                val geofencingEvent = GeofencingEvent.fromIntent(intent)

                if (geofencingEvent == null || geofencingEvent.hasError()) {
                    // When fromIntent returned null, the safe call passes a null error code, so
                    // the same logging path covers both a missing event and a failed one.
                    val errorMessage = GeofenceErrorMessages.errorMessage(context, geofencingEvent?.errorCode)
                    loge(this, true, errorMessage)
                    return
                }

                val geofenceTransition = geofencingEvent.geofenceTransition

                // Check if the transition type of interest is Entered
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    logv(this, true, "V1 Geofence entered!")
                    val notificationInfo = if (intent.action == ACTION_GEOFENCE_EVENT) {
                        try {
                            // A missing extra makes Gson return null, and malformed JSON throws
                            // and is caught, so in both cases nothing is posted.
                            Gson().fromJson(intent.getStringExtra(EXTRA_NOTIFICATION_INFO), NotificationInfo::class.java)
                        } catch (e: Exception) {
                            // Notification info that can't be parsed is ignored
                            null
                        }
                    } else {
                        null
                    }

                    // Send a notification that the user has entered this geofence
                    if (notificationInfo != null) {
                        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // An intent without a site id still posts, with an empty string in place
                        // of null.
                        val siteId = intent.getStringExtra(NotifyManager.INTENT_EXTRA_SITE_ID) ?: ""
                        NotificationPoster.post(notificationManager, context, siteId, notificationInfo)
                    }
                }
            }

            ACTION_CAMPAIGN_EVENT -> {
                val geofencingEvent = GeofencingEvent.fromIntent(intent)

                if (geofencingEvent == null || geofencingEvent.hasError()) {
                    val errorMessage = GeofenceErrorMessages.errorMessage(context, geofencingEvent?.errorCode)
                    loge(this, true, errorMessage)
                    return
                }

                val geofenceTransition = geofencingEvent.geofenceTransition

                // Check if the transition type of interest is Entered
                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                    logv(this, true, "Campaign Geofence entered!")
                    geofencingEvent.triggeringGeofences?.forEach { geofence ->
                        val requestId = geofence.requestId
                        // The request id is read as "campaignId:siteId": "12:34" gives campaign 12
                        // and site 34, while "12" alone or a non-numeric part yields 0 for that
                        // value.
                        val components = requestId.split(":")
                        val campaignId = components.getOrNull(0)?.toIntOrNull() ?: 0
                        val siteId = components.getOrNull(1)?.toIntOrNull() ?: 0

                        // A zero or negative id on either side skips the geofence entirely,
                        // including the tracking call.
                        if (campaignId > 0 && siteId > 0) {
                            logv(this, true, "Campaign Geofence triggered for $campaignId: site=$siteId")

                            // Check campaign repeatability to determine if we should trigger
                            val notifyOperation = NotifyManager.getInstance().notifyOperation
                            val campaign = notifyOperation.findCampaign(campaignId)
                            // A campaign that cannot be found, or whose repeatability is neither
                            // daily nor once, never triggers.
                            val shouldTrigger = when (campaign?.repeatability) {
                                // A daily campaign fires at most once per day, and a once campaign
                                // fires only if no trigger event exists at all.
                                NotifyRepeatability.daily -> !notifyOperation.wasTriggeredToday(campaignId)
                                NotifyRepeatability.once -> notifyOperation.findTriggerEvent(campaignId) == null
                                else -> false
                            }

                            if (shouldTrigger) {
                                // Record the trigger event before the notification is shown
                                runBlocking {
                                    // runBlocking holds the receiver thread until the trigger is
                                    // stored, so a second enter event handled afterwards sees it
                                    // and does not fire again.
                                    notifyOperation.createTriggerEvent(campaignId)
                                }

                                // Show the campaign notification (which will check for deferrals)
                                NotifyManager.getInstance().showCampaignNotificationIfNotDeferred(campaignId, siteId)
                            }
                            // Tracking runs for every valid campaign and site pair, whether or not
                            // the notification was shown.
                            CampaignTriggerTracker.track(NotifyManager.getInstance(), campaignId)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * onReceive picks its branch from these two action strings, and an intent with any other
         * action is ignored.
         */
        val ACTION_CAMPAIGN_EVENT = "com.radiusnetworks.flybuy.sdk.notify.ACTION_CAMPAIGN_EVENT"
        val ACTION_GEOFENCE_EVENT = "com.radiusnetworks.flybuy.sdk.notify.ACTION_GEOFENCE_EVENT"
        /**
         * This key holds the JSON NotificationInfo that is read in the geofence branch.
         */
        val EXTRA_NOTIFICATION_INFO = "EXTRA_NOTIFICATION_INFO"
    }

}
