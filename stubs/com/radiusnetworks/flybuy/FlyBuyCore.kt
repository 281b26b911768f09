// Stand-in for the pickup SDK's core (not in these sources, not served): where the app's settings
// and its customer's open orders arrive. A listener hears the latest value when it registers and
// each one posted after.
package com.radiusnetworks.flybuy.sdk

import androidx.lifecycle.Observer
import com.radiusnetworks.flybuy.api.model.AppResponse
import com.radiusnetworks.flybuy.sdk.data.push.FlybuyPushData
import com.radiusnetworks.flybuy.sdk.data.room.domain.Order

object FlyBuyCore {
    val config = Latest<Pair<AppResponse, FlybuyPushData?>>()
    val orders = Latest<List<Order>>()

    class Latest<T> {
        private val listeners = mutableListOf<Observer<T>>()
        private var value: T? = null

        fun addConfigChangeListener(listener: Observer<T>) = add(listener)

        fun addOpenOrdersChangeListener(listener: Observer<T>) = add(listener)

        @Synchronized
        private fun add(listener: Observer<T>) {
            listeners.add(listener)
            value?.let { listener.onChanged(it) }
        }

        /** The core received a new value (from the server, a push, or the app). */
        @Synchronized
        fun post(newValue: T) {
            value = newValue
            listeners.forEach { it.onChanged(newValue) }
        }
    }
}
