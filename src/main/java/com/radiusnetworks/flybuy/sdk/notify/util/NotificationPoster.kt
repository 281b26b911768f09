/*
 * Builds and posts notify's notifications on the NotifyManager channel. A tap opens the app's
 * launch activity, and the launch intent carries extras that say which kind of notification it
 * came from. A campaign notification uses the campaign id as both its notification id and its
 * PendingIntent request code, so each campaign has its own notification and tap intent. Each
 * campaign post also reposts one group summary under a fixed tag and id. A site geofence
 * notification always uses one fixed id, so a newer one replaces the one before.
 */
package com.radiusnetworks.flybuy.sdk.notify.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.radiusnetworks.flybuy.sdk.notify.NotificationInfo
import com.radiusnetworks.flybuy.sdk.notify.NotifyManager
import com.radiusnetworks.flybuy.sdk.notify.R
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign

/** Posts notify's notifications; a tap opens the app with the extras that handleNotification reads. */
internal object NotificationPoster {

    /**
     * With no launch activity in the package an empty intent is used; setPackage keeps it inside
     * this app in both cases.
     */
    private fun launchIntent(context: Context) =
        (context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()).setPackage(context.packageName)

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same request
     * code. For example, two posts for campaign 5 both use request code 5, so the second post's
     * site and beacon extras are the ones a tap delivers.
     */
    private fun builder(context: Context, title: String, text: String, intent: Intent, requestCode: Int) =
        NotificationCompat.Builder(context, NotifyManager.NOTIFICATION_CHANNEL_NOTIFY)
            .setSmallIcon(R.drawable.ic_stat_flybuy_notify)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

    /** A campaign's notification, in the campaign group under its summary. */
    fun post(
        notificationManager: NotificationManager,
        context: Context,
        campaign: Campaign,
        siteId: Int?,
        beaconMajor: Int?,
        beaconMinor: Int?,
    ) {
        val intent = launchIntent(context)
            .putExtra(NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE, NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN)
            .putExtra(NotifyManager.INTENT_EXTRA_CAMPAIGN_ID, campaign.campaignId)
        // A null value leaves the extra out rather than setting it, so a reader of the intent sees
        // it as absent.
        siteId?.let { intent.putExtra(NotifyManager.INTENT_EXTRA_SITE_ID, it) }
        beaconMajor?.let { intent.putExtra(NotifyManager.INTENT_EXTRA_BEACON_MAJOR, it) }
        beaconMinor?.let { intent.putExtra(NotifyManager.INTENT_EXTRA_BEACON_MINOR, it) }
        // The notification id is the campaign id, so posting the same campaign again replaces its
        // earlier notification instead of adding another.
        notificationManager.notify(campaign.campaignId,
            builder(context, campaign.content.title, campaign.content.body, intent, campaign.campaignId)
                .setGroup(NotifyManager.NOTIFY_CAMPAIGN_GROUP_KEY).build())
        // The summary uses request code 0 and a launch intent with no extras, so tapping it opens
        // the app without any campaign data; its text is the latest campaign's.
        notificationManager.notify(NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG, NotifyManager.NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID,
            builder(context, campaign.content.title, campaign.content.body, launchIntent(context), 0)
                .setGroup(NotifyManager.NOTIFY_CAMPAIGN_GROUP_KEY).setGroupSummary(true).build())
    }

    /** A site geofence's notification (createForSites), with its data as extras. */
    fun post(notificationManager: NotificationManager, context: Context, siteId: String, notificationInfo: NotificationInfo) {
        // Here the site id extra is a String, while the campaign post puts it as an Int.
        val intent = launchIntent(context)
            .putExtra(NotifyManager.INTENT_EXTRA_MESSAGE_SOURCE, NotifyManager.INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY)
            .putExtra(NotifyManager.INTENT_EXTRA_SITE_ID, siteId)
        // Data extras go in after the source and site id, so a data key with the same name as one
        // of those extras overwrites it; null data adds none.
        notificationInfo.data?.forEach { (key, value) -> intent.putExtra(key, value) }
        notificationManager.notify(NotifyManager.NOTIFICATION_ID_FLYBUY_NOTIFY,
            builder(context, notificationInfo.title, notificationInfo.message, intent, NotifyManager.NOTIFICATION_ID_FLYBUY_NOTIFY).build())
    }
}
