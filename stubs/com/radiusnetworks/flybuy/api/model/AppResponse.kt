// Stand-in for the pickup server's API models (not in these sources, not served): the app's
// settings as the server sends them.
package com.radiusnetworks.flybuy.api.model

import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig

class AppResponse(val data: AppData?)

class AppData(
    val notifyMaxSites: Int? = null,
    val notifyConfig: NotifyConfig? = null,
)
