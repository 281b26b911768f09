/*
 * Runs the Notify feature as a single shared instance. configure builds database-backed campaign
 * and event operations, creates the notification channel and subscribes to config and open-order
 * changes. A sync is skipped if one already succeeded today, unless it is forced. Otherwise it
 * clears geofence-approach triggers and stops beacons, checks config and location permission, and
 * reads the last location. It may then fetch remote campaign data and nearby sites before starting
 * a location job and beacon scanning. Triggered campaigns are posted and recorded as events, and
 * clicks are handled by handleNotification, which records an event and opens any deep link.
 * configure must run before anything else, because it sets the lateinit fields.
 */
package com.radiusnetworks.flybuy.sdk.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.api.model.NotifyCampaignTargetingType
import com.radiusnetworks.flybuy.sdk.FlyBuyCore
import com.radiusnetworks.flybuy.sdk.data.app.toSdkConfig
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.location.CircularRegion
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig
import com.radiusnetworks.flybuy.sdk.data.push.FlybuyPushData
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyRuntimeException
import com.radiusnetworks.flybuy.sdk.logging.loge
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.notify.beacon.BeaconNotifier
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignFileSource
import com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest.AreaOfInterestDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyError
import com.radiusnetworks.flybuy.sdk.notify.data.error.NotifyErrorType
import com.radiusnetworks.flybuy.sdk.notify.data.events.ContextEventSource
import com.radiusnetworks.flybuy.sdk.notify.data.events.EventDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesFileSource
import com.radiusnetworks.flybuy.sdk.notify.geofence.CampaignTriggerTracker
import com.radiusnetworks.flybuy.sdk.notify.geofence.GeofenceClearTask
import com.radiusnetworks.flybuy.sdk.notify.geofence.GeofenceErrorMessages
import com.radiusnetworks.flybuy.sdk.notify.geofence.GeofenceRegionTask
import com.radiusnetworks.flybuy.sdk.notify.geofence.GeofenceSitesTask
import com.radiusnetworks.flybuy.sdk.notify.geofence.SyncLocationJob
import com.radiusnetworks.flybuy.sdk.notify.model.NotifyEventType
import com.radiusnetworks.flybuy.sdk.notify.operation.NotifyEventOperation
import com.radiusnetworks.flybuy.sdk.notify.operation.NotifyOperation
import com.radiusnetworks.flybuy.sdk.notify.operation.RunCleanupOperation
import com.radiusnetworks.flybuy.sdk.notify.operation.RunLocationOperation
import com.radiusnetworks.flybuy.sdk.notify.operation.RunNotifyOperation
import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Event
import com.radiusnetworks.flybuy.sdk.notify.util.NotificationPoster
import com.radiusnetworks.flybuy.sdk.notify.util.getLastNotifySyncTime
import com.radiusnetworks.flybuy.sdk.notify.util.setLastNotifyRequestTime
import com.radiusnetworks.flybuy.sdk.notify.util.setLastNotifySyncTime
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import com.radiusnetworks.flybuy.sdk.util.hasFineAndBackgroundLocationPermissions
import com.radiusnetworks.flybuy.sdk.util.hasFineLocationPermission
import com.radiusnetworks.flybuy.sdk.util.hasPostNotificationsPermissions
import com.radiusnetworks.flybuy.sdk.util.isToday
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.threeten.bp.OffsetDateTime
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar
import java.util.Date
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * The constructor is private and takes only Unit, so instances come from the SingletonHolder
 * companion.
 */
class NotifyManager private constructor(unit: Unit) {
    /**
     * Set only at the very end of configure, inside its lock, so a second configure call fails. If
     * an earlier step throws, the flag stays false.
     */
    private var initialized = false
    /**
     * The lateinit fields are assigned in configure, and reading them before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var applicationContext: Context
    internal lateinit var notifyOperation: NotifyOperation
    internal lateinit var notifyEventOperation: NotifyEventOperation
    /**
     * Replaced only when a fused-location task succeeds, so a failed read keeps the earlier fix.
     * getRemoteData needs it to fetch sites.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Defaults to 5 and is replaced by the server's notifyMaxSites when that is non-negative.
     * createForSites rejects any list longer than this.
     */
    internal var maxSites: Int = 5
        private set
    private var fusedLocationClient: FusedLocationProviderClient? = null

    /**
     * Stays null until a config push carries a notifyConfig, and sync reports NOT_ENABLED while it
     * is null. A push without notifyConfig keeps the previous value.
     */
    internal var config: NotifyConfig? = null

    /**
     * On every config change this updates the site limit and config, then requests a sync. Most
     * pushes give an unforced sync, which the daily check in sync may skip.
     */
    private val configObserver = Observer<Pair<AppResponse, FlybuyPushData?>> { (initResponse, pushData) ->
        initResponse.data?.notifyMaxSites?.toInt()?.let { maxSites ->
            if (maxSites >= 0) {
                this.maxSites = maxSites
            }
        }

        initResponse.data?.toSdkConfig()?.notifyConfig?.let { notifyConfig ->
            config = notifyConfig
        }

        // Forced only for a background_sync message with forceSyncNotifyCampaigns true. Any other
        // message type, or no push data, gives an unforced sync.
        sync(pushData?.messageType == "background_sync" && pushData?.forceSyncNotifyCampaigns == true)
    }

    /**
     * An empty list does nothing. Otherwise the notify operation runs and blocks the observer's
     * thread until it finishes.
     */
    private val openOrdersObserver = Observer<List<Order>> { openOrders ->
        if (openOrders.isNotEmpty()) {
            runBlocking(block = RunNotifyOperation(notifyOperation))
        }
    }

    /**
     * Only geofence_approach campaigns have their trigger state cleared, and every other targeting
     * type is left alone. Beacon notifications are stopped in all cases. The result is always
     * null.
     */
    private suspend fun clearAllNotifications(): Exception? {
        notifyOperation.campaigns().forEach { campaign ->
            if (campaign.targetingType == NotifyCampaignTargetingType.geofence_approach) {
                CampaignTriggerTracker.clearTrigger(this, campaign.campaignId)
            }
        }

        BeaconNotifier.stop(applicationContext)
        return null
    }

    /**
     * Fetches when forced, or when both hold: the time since the last request exceeds the minimum
     * interval (stored seconds × 1000), and the last request was not today. If nothing was ever
     * saved, the last time is 0, so the elapsed time is huge and that date is not today, and a
     * fetch happens.
     */
    private suspend fun getRemoteData(shouldIgnoreLastRequest: Boolean, radius: Float): SdkError? {
        val preferences = applicationContext.getSharedPreferences("FLYBUY_NOTIFY_PREFS", Context.MODE_PRIVATE)
        val shouldRequestRemoteData = shouldIgnoreLastRequest ||
                preferences.getLong("FLYBUY_NOTIFY_LAST_REQUEST_TIME", 0L).let { lastRequest ->
                    Calendar.getInstance().apply {
                        time = Date(lastRequest)
                    }.let {
                        val timeSinceDataLastChecked = System.currentTimeMillis().minus(lastRequest)
                        val minTimeToWaitBetweenChecks =
                            preferences.getLong("FLYBUY_NOTIFY_MIN_REQUEST_INTERVAL_SECONDS", 0L).times(1000)
                        timeSinceDataLastChecked > minTimeToWaitBetweenChecks && it.isToday().not()
                    }
                }

        if (shouldRequestRemoteData) {
            // The continuation is resumed exactly once: with the remote-data error, with the
            // site-fetch result, or with LOCATION_UNAVAILABLE.
            return suspendCoroutine<SdkError?> { coroutine ->
                notifyOperation.remoteData.fetch { _, error ->
                    if (error != null) {
                        coroutine.resume(error)
                    } else {
                        // save the current time
                        applicationContext.setLastNotifyRequestTime(System.currentTimeMillis())

                        // Runs synchronously inside the fetch callback, before lastKnownLocation
                        // is read below.
                        runBlocking(block = RunLocationOperation(notifyOperation))

                        lastKnownLocation?.also { location ->
                            val latPrecision =
                                config?.sitesFetchLatitudePrecision ?: 3
                            val lonPrecision =
                                config?.sitesFetchLongitudePrecision ?: 3

                            val currentLocationLatitude =
                                BigDecimal(location.latitude.toString()).setScale(
                                    latPrecision,
                                    RoundingMode.HALF_EVEN
                                ).toDouble()

                            val currentLocationLongitude =
                                BigDecimal(location.longitude.toString()).setScale(
                                    lonPrecision,
                                    RoundingMode.HALF_EVEN
                                ).toDouble()

                            // Sites are searched around the rounded point within the configured
                            // radius. The fetch's error, or null on success, becomes this method's
                            // result.
                            notifyOperation.sitesFetch.fetchSites(
                                currentLocationLatitude,
                                currentLocationLongitude,
                                radius
                            ) { _, sitesFetchError ->
                                coroutine.resume(sitesFetchError)
                            }
                        } ?: coroutine.resume(
                            NotifyError(NotifyErrorType.LOCATION_UNAVAILABLE)
                        )
                    }
                }
            }
        } else {
            // A throttled call counts as success, so syncDatabase still starts the location job
            // and beacons.
            return null
        }
    }

    @Deprecated(
        "This method for using Notify has been deprecated.",
        ReplaceWith("")
    )
    /**
     * The clear work is handed to GeofenceErrorMessages.runTask, and its result reaches the caller
     * through the callback.
     */
    fun clear(callback: (SdkError?) -> Unit) {
        GeofenceErrorMessages.runTask(this, GeofenceClearTask(callback, this))
    }

    @Deprecated(
        "This method for using Notify has been deprecated.",
        ReplaceWith("")
    )
    /**
     * Exactly maxSites entries are allowed. With the default of 5, a list of 6 gets
     * REACHED_THE_MAXIMUM_NUMBER_OF_SITES and no task runs.
     */
    fun createForSites(
        sites: List<Site>,
        notificationInfo: NotificationInfo,
        callback: (error: SdkError?) -> Unit
    ) = if (sites.size > maxSites) {
        callback(
            NotifyError(NotifyErrorType.REACHED_THE_MAXIMUM_NUMBER_OF_SITES)
        )
    } else {
        GeofenceErrorMessages.runTask(
            this,
            GeofenceSitesTask(callback, this, sites, notificationInfo)
        )
    }

    @Deprecated(
        "This method for using Notify has been deprecated.",
        ReplaceWith("")
    )
    fun createForSitesInRegion(
        region: CircularRegion,
        notificationInfo: NotificationInfo,
        callback: (sites: List<Site>?, error: SdkError?) -> Unit
    ) = GeofenceErrorMessages.runTask(
        this,
        GeofenceRegionTask(callback, this, region, notificationInfo)
    )

    /**
     * Returns null for intents whose message source is not a Notify campaign. Otherwise it returns
     * the campaign's extras, or an empty map when the campaign is unknown or has no extras.
     */
    fun handleNotification(intent: Intent): Map<String, String>? {
        if (intent.getStringExtra(INTENT_EXTRA_MESSAGE_SOURCE) == INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN) {
            // When at most one notification in the campaign group is still active, the group
            // summary, found by its tag and id, is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                applicationContext.hasPostNotificationsPermissions()
            ) {
                val notificationManager =
                    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val activeNotifications = notificationManager.activeNotifications.filter {
                    it.notification.group == NOTIFY_CAMPAIGN_GROUP_KEY
                }
                if (activeNotifications.size <= 1) {
                    notificationManager.cancel(
                        NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG,
                        NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID
                    )
                }
            }
            // A missing campaign id reads as 0. The optional extras are checked with hasExtra, so
            // a missing value becomes null rather than 0.
            val campaignId = intent.getIntExtra(INTENT_EXTRA_CAMPAIGN_ID, 0)
            val siteId = if (intent.hasExtra(INTENT_EXTRA_SITE_ID)) {
                intent.getIntExtra(INTENT_EXTRA_SITE_ID, 0)
            } else {
                null
            }
            val beaconMajorId = if (intent.hasExtra(INTENT_EXTRA_BEACON_MAJOR)) {
                intent.getIntExtra(INTENT_EXTRA_BEACON_MAJOR, 0)
            } else {
                null
            }
            val beaconMinorId = if (intent.hasExtra(INTENT_EXTRA_BEACON_MINOR)) {
                intent.getIntExtra(INTENT_EXTRA_BEACON_MINOR, 0)
            } else {
                null
            }

            // The click event is recorded even when no campaign with this id exists locally.
            val campaign = notifyOperation.campaign(campaignId)

            notifyEventOperation.record(
                Event(
                    id = UUID.randomUUID().toString(),
                    name = NotifyEventType.notification_clicked,
                    campaignId = campaignId,
                    createdAt = OffsetDateTime.now(),
                    data = notifyEventOperation.buildEventData(
                        siteId = siteId?.toString(),
                        beaconMajorId = beaconMajorId,
                        beaconMinorId = beaconMinorId,
                    )
                )
            )

            // The deep link is opened only when the campaign has one, and openDeepLink also skips
            // an empty string.
            campaign?.content?.deepLink?.also { deepLink ->
                openDeepLink(applicationContext, deepLink)
            }

            return campaign?.content?.extras ?: emptyMap<String, String>()
        }
        return null
    }

    @Deprecated(
        "This method for using Notify has been deprecated.",
        ReplaceWith("")
    )
    /**
     * This compares against the older flybuy.notify source, not the campaign source that
     * handleNotification checks.
     */
    fun isFlybuyNotifyIntent(intent: Intent) =
        intent.getStringExtra(INTENT_EXTRA_MESSAGE_SOURCE) == INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY

    /**
     * An unknown or disabled campaign posts nothing and records no event. Otherwise the
     * notification is posted first, then a notification_triggered event is recorded with the same
     * site and beacon ids.
     */
    internal fun showCampaignNotificationIfNotDeferred(
        campaignId: Int,
        siteId: Int?,
        beaconMajor: Int? = null,
        beaconMinor: Int? = null,
    ) {
        notifyOperation.campaign(campaignId)?.also { campaign ->
            if (campaign.enabled) {
                val notificationManager =
                    applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                NotificationPoster.post(
                    notificationManager,
                    applicationContext,
                    campaign,
                    siteId,
                    beaconMajor,
                    beaconMinor
                )

                notifyEventOperation.record(
                    Event(
                        id = UUID.randomUUID().toString(),
                        name = NotifyEventType.notification_triggered,
                        campaignId = campaignId,
                        createdAt = OffsetDateTime.now(),
                        data = notifyEventOperation.buildEventData(
                            siteId = siteId?.toString(),
                            beaconMajorId = beaconMajor,
                            beaconMinorId = beaconMinor
                        )
                    )
                )
            }
        }
    }

    /**
     * Waits for the fused last-location task before syncing the database. The location reaches
     * getRemoteData through lastKnownLocation, not through the value passed on.
     */
    private suspend fun getLocationAndSync(
        force: Boolean,
        notifyConfig: NotifyConfig
    ): SdkError? = suspendCoroutine<Location?> { coroutine ->

        if (applicationContext.hasFineLocationPermission()) {
            fusedLocationClient?.lastLocation?.let { locationTask ->
                locationTask.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // A failed task keeps the earlier location, and the coroutine still
                        // resumes with it.
                        lastKnownLocation = task.result
                    }
                    coroutine.resume(lastKnownLocation)
                }
            }
        }
    }.let { _ ->
        syncDatabase(force, notifyConfig).also {
            if (it == null) {
                // The sync time is stored only when syncDatabase returns no error, so a failed
                // sync is tried again on the next unforced call.
                applicationContext.setLastNotifySyncTime(System.currentTimeMillis())
            }
        }
    }

    /**
     * Any exception, such as no activity able to handle the URI, is logged instead of passed to
     * the caller.
     */
    private fun openDeepLink(context: Context, deepLinkUrl: String) {
        if (deepLinkUrl.isNotEmpty()) {
            try {
                Intent(Intent.ACTION_VIEW, Uri.parse(deepLinkUrl)).also {
                    // Started from a non-activity context, so it needs its own task
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    ContextCompat.startActivity(context, it, null)
                }
            } catch (exception: Exception) {
                loge(true, exception)
            }
        }
    }

    /**
     * Must be called exactly once. A second call throws FlyBuyRuntimeException, and the lock makes
     * that check hold across threads.
     */
    fun configure(context: Context) {
        synchronized(this) {
            if (initialized) {
                throw FlyBuyRuntimeException("NotifyManager.configure called more than once.")
            }
            // Only the application context is stored, so a passed Activity is not kept alive by
            // this singleton.
            applicationContext = context.applicationContext

            NotifyDatabase.getInstance(context).also { database ->
                notifyOperation = NotifyOperation(
                    campaignDataSource = CampaignDataSource(database),
                    sitesDataSource = SitesDataSource(database),
                    areaOfInterestDataSource = AreaOfInterestDataSource(database),
                    campaignFileSource = CampaignFileSource(context),
                    sitesFileSource = SitesFileSource(context)
                )

                notifyEventOperation = NotifyEventOperation(
                    eventDataSource = EventDataSource(database),
                    contextEventSource = ContextEventSource(applicationContext)
                )
            }

            // Channels exist only from API 26. The old geofence channel is deleted, and the notify
            // channel is created with high importance and no badge.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.deleteNotificationChannel(NOTIFICATION_CHANNEL_GEOFENCE)

                notificationManager.createNotificationChannel(
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_NOTIFY,
                        context.getString(R.string.notif_flybuy_notify_channel_name),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        setShowBadge(false)
                    }
                )
            }

            // The listeners are added only after the operations exist, because both observers use
            // notifyOperation.
            FlyBuyCore.config.addConfigChangeListener(configObserver)
            FlyBuyCore.orders.addOpenOrdersChangeListener(openOrdersObserver)
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            notifyEventOperation.refresh()

            initialized = true
            logv(false, "NotifyManager configured")
        }
    }

    /**
     * Restarts beacon scanning, then asks for an unforced sync, which the daily check may skip.
     */
    fun onPermissionChanged() {
        BeaconNotifier.start(applicationContext)
        sync()
    }

    /**
     * Runs on the IO dispatcher and reports through the optional callback. An unforced call
     * proceeds only if the current time is past the last sync time and that time falls on an
     * earlier day. If no sync time was ever saved, it reads as 0, so the call proceeds. A sync
     * earlier today ends at once with a null error.
     */
    fun sync(force: Boolean = false, callback: ((SdkError?) -> Unit)? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            if (!force && Calendar.getInstance().apply {
                    time = Date(
                        applicationContext.getLastNotifySyncTime()
                    )
                }.let {
                    (System.currentTimeMillis() > applicationContext.getLastNotifySyncTime())
                            && it.isToday().not()
                }.not()) {
                callback?.invoke(null)
                return@launch
            }

            // Clearing happens before the config and permission checks, so even a sync that then
            // fails with NOT_ENABLED has already stopped beacons.
            clearAllNotifications()

            if (force) {
                // Cleanup runs only on a forced sync and blocks this coroutine until it completes.
                runBlocking(block = RunCleanupOperation(notifyOperation))
            }

            val notifyConfig = config ?: run {
                callback?.invoke(NotifyError(NotifyErrorType.NOT_ENABLED))
                return@launch
            }

            // Both fine and background location are required. Without them no location read or
            // fetch happens.
            if (applicationContext.hasFineAndBackgroundLocationPermissions().not()) {
                callback?.invoke(NotifyError(NotifyErrorType.NO_LOCATION_PERMISSION))
                return@launch
            }

            val error = getLocationAndSync(force, notifyConfig)
            // Events are refreshed whether or not the sync failed, and the callback receives that
            // sync's error.
            notifyEventOperation.refresh()
            callback?.invoke(error)
        }
    }

    /**
     * If the fetch fails, its error is returned and neither the location job nor beacons start.
     */
    private suspend fun syncDatabase(force: Boolean, notifyConfig: NotifyConfig): SdkError? {
        val fetchSitesDataError = getRemoteData(force, notifyConfig.defaultSiteSearchRadiusMeters)

        if (fetchSitesDataError == null) {
            val hasLocationPermission =
                applicationContext.hasFineAndBackgroundLocationPermissions()

            if (hasLocationPermission) {
                // Launched in its own scope and not awaited, so this method returns before the
                // location job ends.
                CoroutineScope(Dispatchers.IO).launch(block = SyncLocationJob(this@NotifyManager))
            }

            logv(true, "createNotifications called")

            BeaconNotifier.start(applicationContext)
        }

        return fetchSitesDataError
    }

    /**
     * Instances come from SingletonHolder, built with the private constructor. The constants below
     * name the intent extras, actions, channels and notification ids used by this class and the
     * notify package.
     */
    companion object : SingletonHolder<NotifyManager, Unit>(::NotifyManager) {
        internal const val ACTION_GEOFENCE_V1_EVENT =
            "com.radiusnetworks.flybuy.sdk.notify.ACTION_GEOFENCE_EVENT"

        internal const val ACTION_GEOFENCE_CAMPAIGN_EVENT =
            "com.radiusnetworks.flybuy.sdk.notify.ACTION_CAMPAIGN_EVENT"

        const val INTENT_EXTRA_CAMPAIGN_ID = "extra_notify_campaign_id"
        const val INTENT_EXTRA_SITE_ID = "extra_notify_site_id"
        const val INTENT_EXTRA_BEACON_MAJOR = "extra_notify_beacon_major"
        const val INTENT_EXTRA_BEACON_MINOR = "extra_notify_beacon_minor"

        /**
         * The two request codes keep the geofence PendingIntents apart.
         */
        internal const val PENDING_INTENT_GEOFENCE_REQUEST_CODE = 0

        internal const val PENDING_INTENT_CAMPAIGN_GEOFENCE_REQUEST_CODE = 5141338

        private const val NOTIFICATION_CHANNEL_GEOFENCE = "notification_channel_flybuy_geofence"

        const val NOTIFICATION_CHANNEL_NOTIFY = "notification_channel_flybuy_notify"

        const val NOTIFICATION_ID_FLYBUY_NOTIFY = 5141337

        const val INTENT_EXTRA_NOTIFICATION_INFO = "EXTRA_NOTIFICATION_INFO"

        const val INTENT_EXTRA_MESSAGE_SOURCE = "message_source"

        internal const val INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY = "flybuy.notify"

        internal const val INTENT_MESSAGE_SOURCE_FLYBUY_NOTIFY_CAMPAIGN = "flybuy.notify.campaign"

        internal const val NOTIFY_CAMPAIGN_GROUP_KEY =
            "com.radiusnetworks.flybuy.sdk.notify.CAMPAIGN_NOTIFICATION_GROUP"

        /**
         * This tag and id together identify the group summary that handleNotification cancels.
         */
        internal const val NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_TAG = "flybuy_notify_campaign_group"

        internal const val NOTIFY_CAMPAIGN_NOTIFICATION_GROUP_ID = 0
    }
}
