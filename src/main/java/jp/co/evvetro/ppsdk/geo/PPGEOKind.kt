/*
 * Enumerates geo area shapes, each paired with a lowercase string value.
 */
package jp.co.evvetro.ppsdk.geo

enum class PPGEOKind(val value: String) {
    UNKNOWN("unknown"),
    CIRCLE("circle"),
    POLYGON("polygon"),
}
