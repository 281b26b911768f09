package com.radiusnetworks.flybuy.sdk.presence

import android.content.Context
import android.content.Intent
import com.radiusnetworks.flybuy.sdk.data.common.SdkError
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyInitializationException
import com.radiusnetworks.flybuy.sdk.exceptions.FlyBuyRuntimeException
import com.radiusnetworks.flybuy.sdk.logging.logv
import com.radiusnetworks.flybuy.sdk.util.hasBluetoothAdvertiseConnectPermission
import com.radiusnetworks.flybuy.sdk.util.SingletonHolder
import java.util.UUID

/**
 * The PresenceManager allows the app to define [PresenceLocator]s and start advertising them.
 *
 * @see PresenceLocator
 */
public class PresenceManager private constructor(@Suppress("UNUSED_PARAMETER") unit: Unit) {

    private lateinit var applicationContext: Context
    private var initialized: Boolean = false
    private lateinit var locatorManager: LocatorManager

    /**
     * Defines relevant functions to interact with presence service advertising lifecycle
     */
    private val serviceInterface = object : ServiceInterface {
        override fun startAdvertising() {
            val context = applicationContext
            if (context.hasBluetoothAdvertiseConnectPermission()) {
                // start advertising
                val intent = Intent(context, PresenceService::class.java)
                // Starting and stopping both send an intent to PresenceService with startService;
                // this boolean extra tells it which action to take.
                intent.putExtra("extra_presence_service_start_advertising", true)
                context.startService(intent)
            } else {
                PresenceManager.getInstance()
                    .notifyError(PresenceError(PresenceErrorType.BLUETOOTH_INSUFFICIENT_PERMISSION))
            }
        }

        override fun stopAdvertising() {
            val context = applicationContext
            // stop advertising
            val intent = Intent(context, PresenceService::class.java)
            intent.putExtra("extra_presence_service_stop_advertising", true)
            context.startService(intent)
        }
    }

    public val active: PresenceLocator?
        get() {
            return locatorManager.activeLocator
        }

    public val presenceUUID: UUID
        get() {
            return locatorManager.presenceUUID
        }

    /**
     * Notify the currently active listener that an error occurred
     *
     * @param sdkError the error that occurred
     */
    internal fun notifyError(sdkError: SdkError) {
        // Does nothing when no locator is active or the locator has no listener.
        locatorManager.activeLocator?.let {
            it.listener?.onFailure(it, sdkError)
        }
    }

    /**
     * Notify the currently active listener that an event has happened
     */
    internal fun notifyEvent(type: Int) {
        locatorManager.activeLocator?.let {
            it.listener?.onEvent(it, type)
        }
    }

    /**
     * Notify the currently active listener that the presence locator has been started
     */
    internal fun notifyStarted() {
        locatorManager.activeLocator?.let {
            it.listener?.onStarted(it)
        }
    }

    /**
     * Notify the currently active listener that the presence locator has been stopped.  This will
     * also clear the tracked locator.
     */
    internal fun notifyStopped() {
        // Shares the boxed-0 monitor with start and stop, so clearing the locator cannot
        // interleave with them.
        synchronized(0) {
            val stoppedLocator = locatorManager.activeLocator
            // Cleared before the callback runs, so a listener may call start again from onStopped
            // without getting LOCATOR_ALREADY_STARTED.
            locatorManager.activeLocator = null
            stoppedLocator?.let {
                it.listener?.onStopped(it)
            }
        }
    }

    /**
     * Start a defined [PresenceLocator] and configured listener.  Only one can be started at a time.
     *
     * @param locator The [PresenceLocator] to start advertising.
     */
    public fun start(locator: PresenceLocator) {
        checkIfInitialized()
        synchronized(0) {

            // Only one locator at a time: the failure goes to the listener of the locator already
            // running, not to the new one.
            if (locatorManager.activeLocator != null) {
                val e = PresenceError(
                    PresenceErrorType.LOCATOR_ALREADY_STARTED
                )
                locatorManager.activeLocator?.let {
                    it.listener?.onFailure(it,e)
                }
            } else {
                // Set before advertising begins, so a permission error raised by startAdvertising
                // reaches this locator's listener.
                locatorManager.activeLocator = locator
                locatorManager.serviceInterface.startAdvertising()
            }
        }
    }

    /**
     * Stop a started [PresenceLocator].
     * @return an error explaining why the stop was invalid or null if successful.
     */
    public fun stop(): SdkError? {
        checkIfInitialized()
        synchronized(0) {

            if (locatorManager.activeLocator == null) {
                return PresenceError(
                    PresenceErrorType.LOCATOR_NOT_STARTED
                )
            } else {
                // The active locator is not cleared here; it stays set until notifyStopped runs.
                locatorManager.serviceInterface.stopAdvertising()
            }
        }
        return null
    }

    /**
     * Throws before any lateinit field is read, so callers get a configuration error instead of an
     * uninitialized-property error.
     */
    private fun checkIfInitialized() {
        if (!initialized) {
            throw FlyBuyInitializationException(
                PresenceManager::class.java.simpleName,
                "PresenceManager.configure(...)"
            )
        }
    }

    public fun configure(
        context: Context,
        presenceUUID: UUID,
    ) {
        // This locks on the instance, not on the boxed 0 that start and stop use. A second call
        // throws rather than replacing the locator manager.
        synchronized(this) {
            if (initialized) {
                throw FlyBuyRuntimeException("PresenceManager.configure called more than once.")
            }
            // Keeps only the application context, so an Activity passed in is not retained.
            applicationContext = context.applicationContext
            locatorManager = LocatorManager(presenceUUID, serviceInterface)
            initialized = true
            logv(this@PresenceManager, false, "PresenceManager configured")
        }
    }

    public fun createLocatorWithIdentifier(
        presenceIdentifier: ByteArray,
        payload: String? = null,
        callback: (PresenceLocator?, SdkError?) -> Unit
    ) {
        checkIfInitialized()
        locatorManager.createLocator(presenceIdentifier, payload, callback)
    }

    public companion object : SingletonHolder<PresenceManager, Unit>(::PresenceManager)
}
