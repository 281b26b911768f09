// Stand-in for the pickup SDK's core (not in these sources, not served): a customer's order.
package com.radiusnetworks.flybuy.sdk.data.room.domain

class Order(val id: Int)
