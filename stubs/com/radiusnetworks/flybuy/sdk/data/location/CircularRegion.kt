// Stand-in for the pickup SDK's core (not in these sources, not served): a circle on the map.
package com.radiusnetworks.flybuy.sdk.data.location

class CircularRegion(val latitude: Double, val longitude: Double, val radius: Float)
