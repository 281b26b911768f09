package com.radiusnetworks.flybuy.sdk.notify.data.sites

import android.content.Context
import com.google.gson.Gson
import com.radiusnetworks.flybuy.sdk.data.room.domain.Site
import java.io.File

/** The sites near the customer from the last fetch, kept as JSON in the app's files. */
internal class SitesFileSource(context: Context) {
    private val file = File(context.filesDir, "flybuy_notify_sites.json")

    fun save(sites: List<Site>) = file.writeText(Gson().toJson(sites))

    fun load(): List<Site> = if (file.exists()) Gson().fromJson(file.readText(), Array<Site>::class.java).toList() else emptyList()

    fun clear() = file.delete()
}
