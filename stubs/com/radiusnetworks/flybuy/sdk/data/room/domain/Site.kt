// Stand-in for the pickup SDK's core (not in these sources, not served): a store.
package com.radiusnetworks.flybuy.sdk.data.room.domain

class Site(val id: Int, val name: String, val latitude: Double, val longitude: Double)
