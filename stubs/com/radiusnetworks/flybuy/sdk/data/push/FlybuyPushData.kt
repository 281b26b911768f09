// Stand-in for the pickup SDK's core (not in these sources, not served): a push message's data.
package com.radiusnetworks.flybuy.sdk.data.push

class FlybuyPushData(val messageType: String?, val forceSyncNotifyCampaigns: Boolean? = null)
