package com.radiusnetworks.flybuy.sdk.notify.operation

import kotlinx.coroutines.CoroutineScope

/** Forgets the sites near the last location, before the sites near the current one are fetched. */
internal class RunLocationOperation(private val notifyOperation: NotifyOperation) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        notifyOperation.sitesFileSource.clear()
    }
}
