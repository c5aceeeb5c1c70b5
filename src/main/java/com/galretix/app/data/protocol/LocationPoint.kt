package com.galretix.app.data.protocol

/** 一个定位点（十进制度）。 */
data class LocationPoint(
    val latitude: Double,
    val longitude: Double
)
