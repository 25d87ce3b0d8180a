/*
 * Contract for server push handlers: canHandle checks an intent, and handle returns false unless
 * overridden.
 */
package push

import android.content.Context
import android.content.Intent

/**
 * サーバーPUSHのハンドラー。handleは処理した場合にtrueを返す。
 */
interface ServerPushHandler {
    fun canHandle(context: Context, intent: Intent): Boolean

    fun handle(context: Context, intent: Intent): Boolean = false
}
