/*
 * Pairs a device name with its address; data-class equality compares both fields.
 */
package com.galretix.app.domain.model

data class BtDevice(
    val name: String,
    val address: String
)
