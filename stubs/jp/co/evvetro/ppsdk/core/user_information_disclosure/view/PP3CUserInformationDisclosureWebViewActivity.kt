// Stand-in for the push/geo SDK's disclosure screen (missing): shows the SDK server's user info page
// (extra INTENT_KEY_HTML_URL_PATH) in a WebView; leaving it calls the app's callback.
package jp.co.evvetro.ppsdk.core.user_information_disclosure.view

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureCallbackHolder

class PP3CUserInformationDisclosureWebViewActivity : Activity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        val appAuthKey = PP3CSDKController.getInstance(this).mSdkContext.sdkState.appAuthKey
        intent.getStringExtra("INTENT_KEY_HTML_URL_PATH")?.let {
            webView.loadUrl(it, NetworkRequestHelper.userInfoHeaders(appAuthKey))
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) UserInformationDisclosureCallbackHolder.finish()
    }
}
