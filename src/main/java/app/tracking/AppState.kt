/*
 * The two visibility states that the foreground check reports.
 */
package app.tracking

/**
 * アプリの表示状態
 */
enum class AppState {
    FOREGROUND,
    BACKGROUND
}
