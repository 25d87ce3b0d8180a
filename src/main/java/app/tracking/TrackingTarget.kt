/*
 * Tracking destinations, each with the key that names its parameter block in the tracking data.
 */
package app.tracking

/**
 * 計測先。keyは計測データ中で各計測先のパラメータを持つキー。
 */
enum class TrackingTarget(val key: String) {
    TrackingByFireBase("firebase"),
    TrackingByRepro("repro"),
    TrackingByAppFlyer("appsflyer"),
    TrackingByAll("all")
}
