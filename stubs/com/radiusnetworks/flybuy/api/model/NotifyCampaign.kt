// Stand-in for the pickup server's API models (not in these sources, not served): a notify
// campaign as the server sends it; content is the JSON of its notification.
package com.radiusnetworks.flybuy.api.model

class NotifyCampaign(
    val id: Int,
    val targetingType: NotifyCampaignTargetingType,
    val startDay: String,
    val endDay: String,
    val repeatability: NotifyRepeatability,
    val content: String,
    val interestAreaId: Int? = null,
    val geofenceRadiusMeters: Int? = null,
    val deferOnPickup: Boolean = false,
    val beaconUuid: String? = null,
)
