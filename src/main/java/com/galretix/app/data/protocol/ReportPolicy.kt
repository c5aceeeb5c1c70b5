/*
 * Lower bounds that report intervals must meet: at least 60 seconds or 500 meters.
 */
package com.galretix.app.data.protocol

object ReportPolicy {
    const val MIN_TIME_SECONDS = 60
    const val MIN_DISTANCE_METERS = 500

    fun isValidTimeSeconds(seconds: Int): Boolean = seconds >= MIN_TIME_SECONDS

    fun isValidDistanceMeters(meters: Int): Boolean = meters >= MIN_DISTANCE_METERS
}
