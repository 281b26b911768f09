package com.radiusnetworks.flybuy.sdk.notify.data.sites

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase

/** Sites in the database; the sites near the customer are kept by [SitesFileSource]. */
internal class SitesDataSource(private val database: NotifyDatabase)
