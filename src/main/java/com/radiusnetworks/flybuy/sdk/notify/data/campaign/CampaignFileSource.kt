package com.radiusnetworks.flybuy.sdk.notify.data.campaign

import android.content.Context

/** Campaign files of the app; campaigns themselves come from the server into the database. */
internal class CampaignFileSource(private val context: Context)
