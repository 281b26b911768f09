// Stand-in for the pickup SDK's core (not in these sources, not served): date helpers.
package com.radiusnetworks.flybuy.sdk.util

import java.util.Calendar

/** Whether this time falls on today's date, in the device's time zone. */
fun Calendar.isToday(): Boolean {
    val now = Calendar.getInstance()
    return get(Calendar.YEAR) == now.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
}
