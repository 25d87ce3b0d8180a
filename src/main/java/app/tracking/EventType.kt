/*
 * Tracking event kinds. fromString matches names exactly and maps anything else to unknown.
 */
package app.tracking

/**
 * 計測イベントの種類（Flutterから届くevent_typeの値）
 */
enum class EventType {
    onload,
    tap,
    complete,
    search,
    unknown;

    companion object {
        fun fromString(eventTypeString: String): EventType =
            values().firstOrNull { it.name == eventTypeString } ?: unknown
    }
}
