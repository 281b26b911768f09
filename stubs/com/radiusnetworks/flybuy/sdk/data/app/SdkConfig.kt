// Stand-in for the pickup SDK's core (not in these sources, not served): the app's settings as
// the SDK reads them.
package com.radiusnetworks.flybuy.sdk.data.app

import com.radiusnetworks.flybuy.api.model.AppData
import com.radiusnetworks.flybuy.sdk.data.notify.NotifyConfig

class SdkConfig(val notifyConfig: NotifyConfig?)

fun AppData.toSdkConfig() = SdkConfig(notifyConfig)
