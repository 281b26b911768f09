package com.radiusnetworks.flybuy.sdk.notify.data.areaofinterest

import com.radiusnetworks.flybuy.sdk.notify.room.database.NotifyDatabase

/** The stored interest areas that campaigns target. */
internal class AreaOfInterestDataSource(private val database: NotifyDatabase)
