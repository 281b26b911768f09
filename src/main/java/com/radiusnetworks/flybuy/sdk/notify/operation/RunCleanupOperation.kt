package com.radiusnetworks.flybuy.sdk.notify.operation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.threeten.bp.LocalDate

/** Drops ended campaigns with their trigger events, and lifts every deferral. */
internal class RunCleanupOperation(private val notifyOperation: NotifyOperation) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = withContext(Dispatchers.IO) {
        notifyOperation.campaignDataSource.cleanUp(LocalDate.now().toString())
    }
}
