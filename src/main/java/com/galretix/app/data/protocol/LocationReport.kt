/*
 * Sequence number and decoded points of one compact location report.
 */
package com.galretix.app.data.protocol

data class LocationReport(
    val sequence: Int,
    val points: List<LocationPoint>
)
