// Stand-in for the pickup server's API models (not in these sources, not served).
package com.radiusnetworks.flybuy.api.model

@Suppress("EnumEntryName")
enum class NotifyCampaignTargetingType {
    geofence_approach,
    beacon,
}
