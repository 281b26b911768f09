// Stand-in for the pickup SDK's core (not in these sources, not served): what the app is allowed
// and built for.
package com.radiusnetworks.flybuy.sdk.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

private fun Context.granted(vararg permissions: String) =
    permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }

/** Bluetooth advertising needs BLUETOOTH_ADVERTISE and BLUETOOTH_CONNECT from S on, BLUETOOTH and BLUETOOTH_ADMIN before. */
fun Context.hasBluetoothAdvertiseConnectPermission(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        granted(Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT)
    } else {
        granted(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
    }

fun Context.targetSdkVersion(): Int = applicationInfo.targetSdkVersion

fun Context.hasFineLocationPermission(): Boolean = granted(Manifest.permission.ACCESS_FINE_LOCATION)

/** Background location is a permission of its own from Q on. */
fun Context.hasFineAndBackgroundLocationPermissions(): Boolean = hasFineLocationPermission() &&
    (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION))

/** Posting notifications is a permission of its own from Tiramisu on. */
fun Context.hasPostNotificationsPermissions(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || granted(Manifest.permission.POST_NOTIFICATIONS)
