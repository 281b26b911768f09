/*
 * Publishes the active presence profile over Bluetooth LE from a foreground Android service. It
 * opens a GATT server with two characteristics and starts connectable advertising whose
 * manufacturer data comes from the profile and the battery level. onStartCommand is driven by
 * intent extras: the start extra runs startAdvertising and raises an ongoing notification, while
 * the stop extra, which the notification's stop action also sends, tears everything down and ends
 * the service. A receiver registered in onCreate restarts or stops advertising as the adapter
 * turns on or off. The gattServer field is shared by startAdvertising, stopAdvertising and the
 * GATT callbacks, and every reply is built from PresenceManager's active profile.
 */
package com.radiusnetworks.flybuy.sdk.presence

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.AdvertisingSetCallback
import android.bluetooth.le.AdvertisingSetParameters
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.radiusnetworks.flybuy.sdk.logging.logd
import com.radiusnetworks.flybuy.sdk.util.targetSdkVersion

/**
 * The suppression covers every Bluetooth call in the class, so this code makes no permission check
 * before opening the GATT server or advertising.
 */
@SuppressLint("MissingPermission")
internal class PresenceService : Service() {
    /**
     * Binder
     */
    inner class LocalBinder : Binder()
    /**
     * onBind returns this one instance. LocalBinder declares no members, so binding only yields a
     * connection, and all work is driven through onStartCommand extras.
     */
    private val binder = LocalBinder()

    /**
     * The manager is looked up once, without locking, on first use, and then reused by
     * startAdvertising and by the adapter lazy below.
     */
    private val bluetoothManagerLazy = lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    }
    private val bluetoothAdapterLazy = lazy(LazyThreadSafetyMode.NONE) {
        bluetoothManagerLazy.value.adapter
    }
    /**
     * Each read goes through the lazy, so the adapter is fetched from the manager only once.
     */
    private val bluetoothAdapter: BluetoothAdapter
        get() = bluetoothAdapterLazy.value

    /**
     * This is built once, on the first startForeground. It posts to the channel id that onCreate
     * creates on API 26 and above, so onCreate must run first. Its content intent opens the app,
     * and its action stops the service.
     */
    private val notificationLazy = lazy {
        val builder = NotificationCompat.Builder(this, "notification_channel_flybuy_presence")
            .setSmallIcon(R.drawable.ic_stat_presence_service)
            .setColor(
                ContextCompat.getColor(
                    this,
                    R.color.ic_stat_presence_service
                )
            )
            .setContentTitle(getString(R.string.notif_flybuy_presence_service_title))
            .setContentText(getString(R.string.notif_flybuy_presence_service_content))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(getString(R.string.notif_flybuy_presence_service_content))
                    .setBigContentTitle(getString(R.string.notif_flybuy_presence_service_title))
            )
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setWhen(System.currentTimeMillis())

        // If the package has no launch intent, the notification gets no content intent and tapping
        // it opens nothing.
        packageManager.getLaunchIntentForPackage(applicationContext.packageName)?.let { intent ->
            intent.action = "com.radiusnetworks.flybuy.ACTION_PRESENCE_NOTIFICATION_CLICKED"
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_UPDATE_CURRENT
            // alone. That flag replaces the extras of any earlier PendingIntent with the same
            // request code 0.
            val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            val pi = PendingIntent.getActivity(this, 0, intent, pendingIntentFlags)
            builder.setContentIntent(pi)
        }

        val icon = R.drawable.ic_action_stop_flybuy_presence_service
        val title = applicationContext.getString(R.string.notif_flybuy_presence_service_action_stop)
        // The stop action targets this same service. onStartCommand sees the stop extra, then
        // stops advertising, drops the foreground state and ends the service.
        val intent = Intent(
            this, PresenceService::class.java
        ).apply {
            putExtra(
                "extra_presence_service_stop_advertising",
                true
            )
        }

        val pi = PendingIntent.getService(
            this,
            0,
            intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }
        )

        builder.addAction(icon, title, pi)

        builder.build()
    }

    private val notification: Notification
        get() = notificationLazy.value

    /**
     * This is set by startAdvertising and set back to null by stopAdvertising. The callbacks reply
     * only through this field, so a request arriving while it is null gets no response.
     */
    private var gattServer: BluetoothGattServer? = null

    /**
     * The receiver is registered in onCreate and unregistered in onDestroy. Only STATE_ON and
     * STATE_OFF act; the turning-on and turning-off states are ignored. An intent missing the
     * extra defaults to STATE_OFF, which stops advertising and reports the adapter as disabled.
     */
    private val stateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)
                when (state) {
                    BluetoothAdapter.STATE_ON -> startAdvertising()
                    BluetoothAdapter.STATE_OFF -> {
                        stopAdvertising()
                        PresenceManager.getInstance().notifyError(
                            PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED)
                        )
                    }
                }
            }
        }
    }

    //All BLE action callbacks happen here from client(central) for every action
    private val gattServerCallback = object : BluetoothGattServerCallback() {

        // When there is no active profile, both UUID comparisons are against null and fail, so the
        // request falls to super. Each reply starts at the requested offset. For example, a
        // 20-byte value read at offset 18 returns its last 2 bytes, and an offset past the end
        // returns an empty array.
        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic,
        ) {
            //Callback comes here when some connectable device reads value from any of
            //the characteristics
            if (characteristic.uuid == PresenceManager.getInstance().active?.identifierCharUUID) {
                // Each value is sent from the requested offset, so a value longer than one packet
                // is read in parts.
                PresenceManager.getInstance().active?.advertisingBytes?.let { advertisingBytes ->
                    gattServer?.sendResponse(
                        device, requestId, BluetoothGatt.GATT_SUCCESS, offset, advertisingBytes.drop(offset).toByteArray()
                    )
                }
            } else if (characteristic.uuid == PresenceManager.getInstance().active?.payloadCharUUID) {
                // The payload is encoded as UTF-8 again on every read, so the offsets count bytes,
                // not characters.
                PresenceManager.getInstance().active?.payload?.let { payload ->
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        offset,
                        payload.toByteArray(Charsets.UTF_8).drop(offset).toByteArray()
                    )
                }
            } else {
                // Invalid characteristic
                super.onCharacteristicReadRequest(device, requestId, offset, characteristic)
            }
        }

        // Only the identifier characteristic accepts writes; the payload characteristic is
        // read-only, and anything else goes to super.
        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray
        ) {
            // The reply is always the single byte 1 at offset 0, whatever offset or preparedWrite
            // the client sent.
            if (characteristic.uuid == PresenceManager.getInstance().active?.identifierCharUUID) {
                val responseValue = byteArrayOf(1)
                //Callback comes here when some connectable device writes value to any of
                //the characteristics
                if (responseNeeded) {
                    gattServer?.sendResponse(
                        device,
                        requestId,
                        BluetoothGatt.GATT_SUCCESS,
                        0,
                        responseValue
                    )
                    logd(true, "Write value is sent")
                }
                // String(value) decodes with the platform default charset and is used only for the
                // log line.
                logd(true, "Write value is: " + String(value))
                // Only a one-byte write becomes an event. The byte is signed, so a written 0xFF
                // reaches notifyEvent as -1; longer writes are only logged.
                if (value.size == 1) {
                    //Check the value of the written data and handle it based on some
                    //logic
                    PresenceManager.getInstance().notifyEvent(value[0].toInt())
                }
            } else {
                // Invalid characteristic
                super.onCharacteristicWriteRequest(
                    device,
                    requestId,
                    characteristic,
                    preparedWrite,
                    responseNeeded,
                    offset,
                    value
                )
            }
        }

        // Connections are only logged; no per-device state is kept.
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            super.onConnectionStateChange(device, status, newState)
            logd(true, "new state = $newState")
        }

        // This logs the same message whatever the status, so a failed addService looks the same in
        // the log.
        override fun onServiceAdded(status: Int, service: BluetoothGattService) {
            logd(true, "Service has started")
        }
    }

    override fun onBind(intent: Intent): IBinder = binder

    /**
     * Legacy advertising callback, used below API 26
     */
    private val advertiseCallbackLazy = lazy { object : AdvertiseCallback() {} }

    /**
     * Advertising set callback, used on API 26 and above
     */
    private val advertisingSetCallbackLazy = lazy { object : AdvertisingSetCallback() {} }

    /**
     * The channel must exist before startForeground posts the notification on API 26 and above.
     * IMPORTANCE_LOW matches the notification's PRIORITY_LOW, and the badge is turned off.
     */
    override fun onCreate() {
        super.onCreate()

        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            targetSdkVersion() >= Build.VERSION_CODES.O
        ) {
            val channel = NotificationChannel(
                "notification_channel_flybuy_presence",
                getString(R.string.notif_flybuy_presence_service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
            channel.setShowBadge(false)
            nm.createNotificationChannel(channel)
        }

        val intentFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // From API 33 a runtime receiver must declare whether it is exported. Older targets use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            applicationContext.targetSdkVersion() >= Build.VERSION_CODES.TIRAMISU
        ) {
            registerReceiver(stateReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(stateReceiver, intentFilter)
        }
    }

    override fun onDestroy() {
        // unregisterReceiver throws if the receiver is not registered. Any exception is ignored so
        // that super.onDestroy still runs.
        try {
            unregisterReceiver(stateReceiver)
        } catch (e: Exception) {
            // Somehow it's not registered
        }
        super.onDestroy()
    }

    /**
     * The stop extra is checked first, so an intent with both extras stops the service. A null
     * intent, or one with neither extra, just stops the service. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra("extra_presence_service_stop_advertising", false) == true) {
            stopAdvertising()
            logd(false, "Stopping presence service...")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                applicationContext.targetSdkVersion() >= Build.VERSION_CODES.N
            ) {
                // Both branches remove the notification as well as leaving the foreground state.
                stopForeground(STOP_FOREGROUND_REMOVE)
            } else {
                stopForeground(true)
            }
            stopSelf()

            PresenceManager.getInstance().notifyStopped()
        } else if (intent?.getBooleanExtra("extra_presence_service_start_advertising", false) == true) {
            // Advertising starts before the service is promoted. The promotion happens even if
            // startAdvertising reported an error.
            startAdvertising()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                applicationContext.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.Q &&
                targetSdkVersion() >= Build.VERSION_CODES.Q
            ) {
                // Notification id 1 is used for every start, so a repeated start command replaces
                // the same notification.
                startForeground(
                    1,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_NONE
                )
            } else {
                startForeground(1, notification)
            }
        } else {
            stopSelf()
        }

        return START_NOT_STICKY
    }

    /**
     * Start advertising with the current active profile
     */
    private fun startAdvertising() {
        // A server or advertising set left from an earlier start is released first.
        stopAdvertising()
        // With no active profile, no GATT server is opened. The code below still advertises, but
        // without manufacturer data.
        PresenceManager.getInstance().active?.let { profile ->
            val manager = bluetoothManagerLazy.value
            // openGattServer can return null, hence this?.clearServices(). In that case no service
            // is added, and read or write requests get no reply.
            gattServer = manager.openGattServer(this, gattServerCallback).apply {
                this?.clearServices()
            }

            // One primary service holds the identifier characteristic, which is readable and
            // writable, and the payload characteristic, which is read-only. The callbacks match
            // requests against these same profile UUIDs.
            val preDefinedService =
                BluetoothGattService(profile.gattUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

            preDefinedService.addCharacteristic(
                BluetoothGattCharacteristic(
                    profile.identifierCharUUID,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
            )
            preDefinedService.addCharacteristic(
                BluetoothGattCharacteristic(
                    profile.payloadCharUUID,
                    BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )
            )
            // addService completes asynchronously, and its result arrives in onServiceAdded.
            gattServer?.addService(preDefinedService)
        }

        // This check runs after the GATT server is already opened, so a disabled adapter still
        // leaves a server in place until the next stopAdvertising.
        if (!bluetoothAdapter.isEnabled) {
            logd(false, "Attempted to start locator while BLE is off.")
            PresenceManager.getInstance().notifyError(
                PresenceError(PresenceErrorType.BLUETOOTH_IS_DISABLED)
            )
        } else if (bluetoothAdapter.isMultipleAdvertisementSupported) {
            logd(false, "starting connectable")
            val dataBuilder = AdvertiseData.Builder().setIncludeTxPowerLevel(false)
            val manufacturerData = PresenceManager.getInstance().active?.let { profile ->
                val batteryLevel = getCurrentBattery(this)
                // The layout is 24 bytes. Bytes 0 and 1 hold the prefix, bytes 2 to 21 hold
                // advertisingBytes, byte 22 holds the reference RSSI and byte 23 holds the battery
                // level. advertisingBytes longer than 20 bytes makes copyInto throw, and shorter
                // ones leave zero bytes before index 22.
                val manufacturerBytes = ByteArray(24)
                val prefix = arrayOf(0xbe.toByte(), 0xac.toByte())
                prefix.toByteArray().copyInto(manufacturerBytes)
                profile.advertisingBytes.copyInto(manufacturerBytes, 2)
                // toByte keeps the low 8 bits, so a reference RSSI of -59 is stored as 0xC5.
                manufacturerBytes[22] = profile.referenceRssi.toByte()
                // A percentage from 0 to 100 fits unchanged, for example 87 becomes 0x57. The mask
                // keeps only the low byte, so -1 would be sent as 0xFF.
                manufacturerBytes[23] = (batteryLevel and 0xFF).toByte()
                manufacturerBytes
            }

            // With no active profile there is no manufacturer data to add.
            manufacturerData?.let { dataBuilder.addManufacturerData(0x0118, it) }
            val data = dataBuilder.build()
            // The scan response is empty and leaves out the device name, keeping the device
            // anonymous in scans.
            val responseData = AdvertiseData.Builder().setIncludeDeviceName(false).build()

            //AdvertisingSet API is only available after API 26(Oreo).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                targetSdkVersion() >= Build.VERSION_CODES.O
            ) {
                // Legacy mode keeps the packet readable by older scanners while still using the
                // set API. INTERVAL_LOW is the shortest interval, and TX_POWER_HIGH gives the
                // longest range.
                val params = AdvertisingSetParameters.Builder()
                    .setLegacyMode(true)
                    .setIncludeTxPower(false)
                    .setConnectable(true)
                    .setScannable(true)
                    .setTxPowerLevel(AdvertisingSetParameters.TX_POWER_HIGH)
                    .setInterval(AdvertisingSetParameters.INTERVAL_LOW).build()
                // Duration 0 and a maximum of 0 extended events advertise until stopped. The
                // advertiser is null when Bluetooth is unavailable, and then nothing starts.
                bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertisingSet(
                    params,
                    data,
                    responseData,
                    null,
                    null,
                    0,
                    0,
                    advertisingSetCallbackLazy.value
                )
            } else {
                // The legacy path sets no timeout, so it also advertises until stopAdvertising is
                // called.
                val settings =
                    AdvertiseSettings.Builder().setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                        .setConnectable(true).build()
                bluetoothAdapter.bluetoothLeAdvertiser?.startAdvertising(
                    settings,
                    data,
                    responseData,
                    advertiseCallbackLazy.value
                )
            }
            // notifyStarted fires as soon as the request is issued. Both callbacks override
            // nothing, so this does not wait for the stack's result.
            PresenceManager.getInstance().notifyStarted()
        } else {
            logd(false, "could not start connectable")
            PresenceManager.getInstance().notifyError(
                PresenceError(PresenceErrorType.BLE_UNSUPPORTED)
            )
        }
    }

    /**
     * Handles stopping the advertiser.
     */
    private fun stopAdvertising() {
        // The field is nulled after closing so that late callbacks and the next start see no
        // server.
        gattServer?.clearServices()
        gattServer?.close()
        gattServer = null

        //AdvertisingSetCallback is the counterpart of AdvertiseCallback for the AdvertisingSet API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            targetSdkVersion() >= Build.VERSION_CODES.O
        ) {
            // Stopping is keyed on the callback object, which is why each callback lives in a
            // single lazy instance that is passed to both start and stop.
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertisingSet(
                advertisingSetCallbackLazy.value
            )
        } else {
            bluetoothAdapter.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallbackLazy.value)
        }
    }

    /**
     * Returns the current battery level in percent
     */
    private fun getCurrentBattery(context: Context): Int {
        // From API 21 the percentage comes directly from BatteryManager. Older devices read the
        // sticky ACTION_BATTERY_CHANGED intent, which registerReceiver with a null receiver
        // returns. If no intent is available, the level defaults to 100.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            context.targetSdkVersion() >= Build.VERSION_CODES.LOLLIPOP
        ) {
            val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
            bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        } else {
            val iFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            val batteryStatus: Intent? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    applicationContext.targetSdkVersion() >= Build.VERSION_CODES.TIRAMISU
                ) {
                    context.registerReceiver(null, iFilter, Context.RECEIVER_EXPORTED)
                } else {
                    context.registerReceiver(null, iFilter)
                }
            if (batteryStatus != null) {
                batteryStatus.toBatteryLevel()
            } else {
                100
            }
        }
    }

    /**
     * The level is divided by the scale and truncated to a percentage. For example, level 45 on
     * scale 50 gives 0.9, which becomes 90. When both extras are missing, -1 / -1 gives 100.
     */
    private fun Intent.toBatteryLevel(): Int {
        val level: Int = getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val batteryMeasure = level / scale.toDouble()
        return (batteryMeasure * 100).toInt()
    }
}
