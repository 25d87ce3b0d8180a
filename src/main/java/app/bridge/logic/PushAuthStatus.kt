/*
 * Push permission states, each with the integer code it maps to.
 */
package app.bridge.logic

/**
 * サーバーPUSH受信権限の状態（Flutterへは整数コードで返す）
 */
enum class PushAuthStatus(private val code: Int) {
    Enabled(1),
    Disabled(0),
    UnAvailable(-1);

    fun code(): Int = code
}
