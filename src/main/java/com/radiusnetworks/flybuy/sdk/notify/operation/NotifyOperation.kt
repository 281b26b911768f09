/*
 * RemoteData.fetch and SitesFetch.fetchSites call the API and store the result on the caller's
 * thread, then pass it on with a null error. If the API call throws, nothing is stored and the
 * callback is not reached. Lookups go through io, which blocks the calling thread, while campaigns
 * and createTriggerEvent suspend on the IO dispatcher instead.
 */
package com.radiusnetworks.flybuy.sdk.notify.operation

import com.radiusnetworks.flybuy.api.NotifyApi
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest.AreaOfInterestDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.campaign.CampaignFileSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesDataSource
import com.radiusnetworks.flybuy.sdk.notify.data.sites.SitesFileSource
import com.radiusnetworks.flybuy.sdk.notify.room.domain.Campaign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate
import org.threeten.bp.OffsetDateTime

/**
 * The campaigns and sites of notify: fetched from the server, stored, and looked up. Lookups
 * that callers make on the main thread run their queries on the IO dispatcher.
 */
internal class NotifyOperation(
    val campaignDataSource: CampaignDataSource,
    val sitesDataSource: SitesDataSource,
    val areaOfInterestDataSource: AreaOfInterestDataSource,
    val campaignFileSource: CampaignFileSource,
    val sitesFileSource: SitesFileSource,
) {
    val remoteData = RemoteData()
    val sitesFetch = SitesFetch()

    inner class RemoteData {
        /** Replaces the stored campaigns with the server's. */
        fun fetch(callback: (List<Campaign>?, SdkError?) -> Unit) {
            val campaigns = NotifyApi.fetchCampaigns()
            campaignDataSource.save(campaigns)
            // Reads the rows back after saving, so each campaign's enabled flag reflects the
            // deferrals that save applied.
            callback(campaignDataSource.all().map { it.toCampaign() }, null)
        }
    }

    inner class SitesFetch {
        /** Keeps the server's sites within the radius (metres) of the point. */
        fun fetchSites(latitude: Double, longitude: Double, radius: Float, callback: (List<Site>?, SdkError?) -> Unit) {
            val sites = NotifyApi.fetchSites(latitude, longitude, radius)
            // Overwrites the file, so SyncLocationJob sees only the sites of the latest fetch.
            sitesFileSource.save(sites)
            callback(sites, null)
        }
    }

    /**
     * Blocks the calling thread until the query returns, even when called from a coroutine; the
     * query runs on the IO dispatcher because Room forbids the main thread.
     */
    private fun <T> io(query: () -> T): T = runBlocking(Dispatchers.IO) { query() }

    suspend fun campaigns(): List<Campaign> = withContext(Dispatchers.IO) { campaignDataSource.all().map { it.toCampaign() } }

    fun campaign(campaignId: Int): Campaign? = findCampaign(campaignId)?.toCampaign()

    fun findCampaign(campaignId: Int) = io { campaignDataSource.find(campaignId) }

    /**
     * The latest event is the one with the highest id.
     */
    fun findTriggerEvent(campaignId: Int) = io { campaignDataSource.latestTrigger(campaignId) }

    /**
     * Compares the stored timestamp's date, in the offset it was stored with, against today's date
     * on the device; with no trigger event the result is false.
     */
    fun wasTriggeredToday(campaignId: Int) =
        findTriggerEvent(campaignId)?.let { OffsetDateTime.parse(it.lastTriggeredAt).toLocalDate() == LocalDate.now() } ?: false

    suspend fun createTriggerEvent(campaignId: Int) = withContext(Dispatchers.IO) { campaignDataSource.addTrigger(campaignId) }
}
