/*
 * Enumerates geo event types, each paired with a lowercase string value.
 */
package jp.co.evvetro.ppsdk.geo

enum class PPGEOEvent(val value: String) {
    NONE("none"),
    AT("at"),
    LEFT("left"),
    INSIDE("inside"),
    REMOVE("remove"),
}
