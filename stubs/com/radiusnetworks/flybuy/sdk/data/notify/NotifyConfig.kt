// Stand-in for the pickup SDK's core (not in these sources, not served): the notify settings.
package com.radiusnetworks.flybuy.sdk.data.notify

class NotifyConfig(
    val defaultSiteSearchRadiusMeters: Float,
    val sitesFetchLatitudePrecision: Int? = null,
    val sitesFetchLongitudePrecision: Int? = null,
)
