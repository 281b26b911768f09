package com.radiusnetworks.flybuy.sdk.notify.operation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** While the customer has an open order, the campaigns marked defer-on-pickup are deferred. */
internal class RunNotifyOperation(private val notifyOperation: NotifyOperation) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.IO) {
        notifyOperation.campaignDataSource.deferOnPickup()
    }
}
