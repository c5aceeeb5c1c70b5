/*
 * Closed set of link states that the Bluetooth manager publishes; the data classes carry the
 * device being linked, or a reason or message to display.
 */
package com.galretix.app.data.bluetooth

import com.galretix.app.domain.model.BtDevice

sealed interface ConnectionState {
    data object PermissionRequired : ConnectionState
    data object BluetoothOff : ConnectionState
    data object Idle : ConnectionState
    data class Connecting(val device: BtDevice) : ConnectionState
    data class Connected(val device: BtDevice) : ConnectionState
    data class Disconnected(val reason: String) : ConnectionState
    data class Error(val message: String) : ConnectionState
}
