/*
 * Checks SeaTestRadarCalculator.buildSnapshot, which projects location fixes and fences into
 * metres around the newest fix. It also checks the project and unproject pair. The test covers
 * track length, the location-delayed flag, inside and outside results for circles and polygons,
 * and which fences fall within range. A final check confirms that unprojecting and then projecting
 * returns the same point.
 */
package com.galretix.app.domain.radar

import com.galretix.app.data.local.LocationRecord
import com.galretix.app.domain.model.FenceConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SeaTestRadarCalculatorTest {

    private fun fix(lat: Double, lng: Double, ts: Long) = LocationRecord(timestamp = ts, latitude = lat, longitude = lng, source = "NMEA")

    @Test
    fun snapshotCentresOnNewestFixAndTellsInsideFromOutside() {
        val now = 1_000_000L
        val records = listOf(fix(26.0, 119.0, now - 5_000), fix(26.001, 119.0, now - 60_000))
        val fences = listOf(
            FenceConfig.createCircle(1, 26.0, 119.0, 200.0),
            FenceConfig.createCircle(2, 26.1, 119.0, 100.0),
            FenceConfig.createPolygon(3, listOf(25.99 to 118.99, 26.01 to 118.99, 26.01 to 119.01, 25.99 to 119.01)),
        )
        // The 5 s old fix becomes the origin. With a 5000 m range, fence 2 is about 11 km north
        // (0.1° of latitude) and is left out of snapshot.fences.
        val snapshot = SeaTestRadarCalculator.buildSnapshot(records, fences, now, rangeM = 5000.0)
        assertEquals(SeaTestRadarCalculator.PointM(0.0, 0.0), snapshot.current)
        assertEquals(2, snapshot.track.size)
        assertFalse(snapshot.isLocationDelayed)
        val byId = snapshot.fences.associateBy { it.config.id }
        // The fix sits at fence 1's centre and inside fence 3's ±0.01° square.
        assertTrue(byId.getValue(1).isInside)
        assertTrue(byId.getValue(3).isInside)
        assertEquals(setOf(1L, 3L), byId.keys)

        // A 20 s old fix is flagged as delayed, unlike the 5 s one. With the default range fence 2
        // is included. At 0.01° of longitude from its centre, the fix lies well beyond its 100 m
        // radius.
        val outside = SeaTestRadarCalculator.buildSnapshot(listOf(fix(26.1, 119.01, now - 20_000)), fences, now)
        assertFalse(outside.fences.first { it.config.id == 2L }.isInside)
        assertTrue(outside.isLocationDelayed)

        // The round trip goes through geographic coordinates around the same origin, so x comes
        // back as 1000 m.
        val geo = SeaTestRadarCalculator.unproject(SeaTestRadarCalculator.PointM(1000.0, 1000.0), SeaTestRadarCalculator.GeoPoint(26.0, 119.0))
        val back = SeaTestRadarCalculator.project(geo, SeaTestRadarCalculator.GeoPoint(26.0, 119.0))
        assertEquals(1000.0, back.x, 1e-6)
    }
}
