// Stand-in for the push/geo SDK's disclosure model (missing): asks the SDK's server (user info API)
// what it holds for this device; as an HTML page for the WebView style (htmlUrlPath), as rows for the
// dialog and lower-half styles (showView, called back on the main thread).
package jp.co.evvetro.ppsdk.core.user_information_disclosure.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureCallbackHolder
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.UserInformationDisclosureEntity
import org.json.JSONObject

class UserInformationDisclosureModel(
    private val context: Context,
    private val type: PP3CUserInformationDisclosureType,
    private val helper: NetworkRequestHelper,
) {
    private val sdkContext = PP3CSDKController.getInstance(context).mSdkContext

    val htmlUrlPath: String?
        get() = NetworkRequestHelper.userInfoUrl(PP3CNetworkAccessorIF.getUserInfoUrl(), context.packageName,
            sdkContext.deviceInfo.uuid ?: "", "html")

    /** Without an answer nothing is shown and the app's callback is called at once. */
    fun showView(callback: (UserInformationDisclosureEntity) -> Unit) {
        Thread {
            val response = helper.getUserInfo(PP3CNetworkAccessorIF.getUserInfoUrl(), context.packageName,
                sdkContext.sdkState.appAuthKey, sdkContext.deviceInfo.uuid ?: "", "json")
            val entity = try {
                if (response.first != "200") null else {
                    val items = JSONObject(response.second!!).getJSONArray("items")
                    UserInformationDisclosureEntity((0 until items.length()).map {
                        items.getJSONObject(it).let { item -> item.getString("label") to item.getString("value") }
                    })
                }
            } catch (e: Exception) {
                null
            }
            Handler(Looper.getMainLooper()).post {
                if (entity == null) UserInformationDisclosureCallbackHolder.finish() else callback(entity)
            }
        }.start()
    }
}
