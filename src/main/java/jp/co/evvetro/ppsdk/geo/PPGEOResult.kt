package jp.co.evvetro.ppsdk.geo

import androidx.annotation.Keep
import java.io.Serializable
import java.util.Date

/**
 * @param geoId GEO ID
 * @param geoName GEO NAME
 * @param geoEvent GEO event
 * @param geoDwellTime GEO dwell time
 * @param geoAtTime GEO first at time
 * @param geoLastUpdateTime GEO last update time
 * @param geoKind GEO kind
 * @param centerCoordinate GEO center location in Circle
 * @param geoRadius GEO radius in Circle
 * @param apexCoordinates GEO apex locations in Polygon
 * @param geoTags GEO tags
 */
data class PPGEOResult(
    val geoId: Int,
    val geoName: String,
    val geoEvent: PPGEOEvent,
    val geoDwellTime: Long,
    val geoAtTime: Date?,
    val geoLastUpdateTime: Date?,
    val geoKind: PPGEOKind,
    val centerCoordinate: PPGEOLocation,
    val geoRadius: Double,
    val apexCoordinates: List<PPGEOLocation>,
    val geoTags: List<PPGEOTagResult>
) : Serializable {

    @Keep
    data class PPGEOLocation(val latitude: Double, val longitude: Double): Serializable

    /**
     * Per-tag counterpart of the outer geo fields, using the same PPGEOEvent values; both times
     * may be null.
     */
    @Keep
    /**
     * @param geoTagId Geo tag ID
     * @param geoTagName GEO tag name
     * @param geoTagEvent GEO tag event
     * @param geoTagDwellTime GEO tag dwell time
     * @param geoTagAtTime GEO tag first at time
     * @param geoTagLastUpdateTime GEO tag last update time
     */
    data class PPGEOTagResult(
        val geoTagId: Int,
        val geoTagName: String,
        val geoTagEvent: PPGEOEvent,
        val geoTagDwellTime: Long,
        val geoTagAtTime: Date?,
        val geoTagLastUpdateTime: Date?
    ): Serializable
}
