/*
 * A Flutter platform view that shows a WebView and is controlled over its own MethodChannel. The
 * constructor configures the WebView, then opens a channel whose name ends in the view id and
 * registers this object as its handler. The only method handled is "setUrl", which starts Repro
 * web-view tracking and loads the URL. dispose unregisters the handler and destroys the WebView.
 */
package app.zennetia

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.platform.PlatformView
import io.repro.android.Repro

class ZenneTia : PlatformView, MethodCallHandler {

    private val channel: MethodChannel
    private val webView: WebView

    companion object {
        private const val USER_AGENT = "Mozilla/5.0 (iPhone; CPU iPhone OS 8_3 like Mac OS X) AppleWebKit/600.14 (KHTML, like Gecko) Mobile/12F70"
    }

    override fun onInputConnectionUnlocked() {
        super.onInputConnectionUnlocked()
    }

    override fun onFlutterViewDetached() {
        super.onFlutterViewDetached()
    }

    /**
     * The handler is cleared before destroy, so no further channel call reaches a destroyed
     * WebView.
     */
    override fun dispose() {
        channel.setMethodCallHandler(null)
        webView.destroy()
    }

    constructor(context: Context, messenger: BinaryMessenger, id: Int) {

        webView = WebView(context)
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setGeolocationEnabled(true)
        settings.setUseWideViewPort(true)
        settings.setDomStorageEnabled(true)
        // Every page load sends the fixed USER_AGENT string instead of the WebView default.
        settings.setUserAgentString(USER_AGENT)
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The Dart side must open a channel with this exact name, including the id suffix, to
        // reach this instance.
        channel = MethodChannel(messenger, "plugins.quarotia.views/zennetia_${id}")
        channel.setMethodCallHandler(this)
    }

    /**
     * The call arguments must be a String URL, or the cast throws.
     */
    fun loadUrl(methodCall: MethodCall, result: Result) {
        val url = methodCall.arguments as String
        // WebView内のPVのTracking
        Repro.startWebViewTracking(webView, null)
        Log.d("WebView", "@@@ native WebView")
        webView.loadUrl(url)
        // Replies as soon as loading has been requested, not when the page finishes.
        result.success(null)

    }

    override fun onMethodCall(methodCall: MethodCall, result: Result) {
        when (methodCall.method) {
            "setUrl" -> loadUrl(methodCall, result)
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun getView(): View = webView

    override fun onFlutterViewAttached(view: View) {
        super.onFlutterViewAttached(view)
    }

    override fun onInputConnectionLocked() {
        super.onInputConnectionLocked()
    }
}
