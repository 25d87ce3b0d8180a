/*
 * Configures the Salesforce Marketing Cloud SDK from five app config values and pushes the
 * signed-in customer's identity and login state to it. initSfmc builds the push module config,
 * hands it to SFMCSdk.configure and sets isSfmcInitialized only from the configure callback, when
 * the reported status equals 1. setCustomerId and sendLoginState act through SFMCSdk.requestSdk
 * callbacks and do not check isSfmcInitialized. Every entry point returns early, or only logs,
 * when TrackingSettings reports the SDK disabled.
 */
package app.tracking

import android.app.Application
import android.util.Log
import hk.co.akindo_quarotia.sushiroapp.R
import com.salesforce.marketingcloud.MarketingCloudConfig
import com.salesforce.marketingcloud.notifications.NotificationCustomizationOptions
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdkModuleConfig
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogLevel
import com.salesforce.marketingcloud.sfmcsdk.components.logging.LogListener
import jp.co.quarotia.QuarotiaFlutterApplication

abstract class SfmcTracker {
    companion object {
        val TAG = "SfmcTracker"
        val APP_ID_KEY = "sfmc_application_id"
        val ACCESS_TOKEN_KEY = "sfmc_access_token"
        val URL_KEY = "sfmc_url"
        val MID_KEY = "sfmc_mid"
        val SENDER_ID_KEY = "firebase_sender_id"
        /**
         * Prevents configuring twice; it stays false until a configure callback reports status 1,
         * so a failed or still-pending configure lets a later initSfmc call run the whole setup
         * again.
         */
        var isSfmcInitialized = false

        /**
         * Marks the user as logged in first, then stores the customer id both as the profile id
         * and as the CrmId profile attribute, so the two carry the same value.
         */
        fun setCustomerId(customerId: String) {
            if (TrackingSettings.isSfmcDisabled()) {
                return
            }
            Log.d(TAG, "@####@ setSfmcCustomerId " + customerId)
            sendLoginState(true)
            SFMCSdk.requestSdk { sfmcSdk ->
                sfmcSdk.identity.setProfileId(customerId)
                sfmcSdk.identity.setProfileAttribute("CrmId", customerId)
            }
        }

        fun sendLoginState(isLogin: Boolean) {
            if (TrackingSettings.isSfmcDisabled()) {
                return
            }
            Log.d(TAG, "@####@ sendIsLogin " + isLogin)
            // The attribute is a string, "login" for true and "logout" for false, not a boolean.
            SFMCSdk.requestSdk { sfmcSdk ->
                if (isLogin) {
                    sfmcSdk.identity.setProfileAttribute("LoginStatus", "login")
                } else {
                    sfmcSdk.identity.setProfileAttribute("LoginStatus", "logout")
                }
            }
        }

        fun initSfmc(app: Application) {
            try {
                if (TrackingSettings.isSfmcDisabled()) {
                    Log.w(TAG, "<<< disabled Sfmc...")
                } else {
                    Log.d(TAG, "<<< start Sfmc. " + isSfmcInitialized)
                    if (!isSfmcInitialized) {
                        SFMCSdk.setLogging(
                            LogLevel.DEBUG,
                            LogListener.AndroidLogger()
                        )
                        // Each value is read by key from the QuarotiaFlutterApplication config;
                        // senderId comes from the firebase_sender_id key and feeds setSenderId.
                        val appId: String = QuarotiaFlutterApplication.getConfigValue(app, APP_ID_KEY)
                        val token: String = QuarotiaFlutterApplication.getConfigValue(app, ACCESS_TOKEN_KEY)
                        val url: String = QuarotiaFlutterApplication.getConfigValue(app, URL_KEY)
                        val mid: String = QuarotiaFlutterApplication.getConfigValue(app, MID_KEY)
                        val senderId: String = QuarotiaFlutterApplication.getConfigValue(app, SENDER_ID_KEY)
                        Log.d(
                            TAG,
                            "Sfmc appId:" + appId + ", token:***" + ", mid:" + mid + ", appId:" + senderId
                        )
                        val pushBuilder: MarketingCloudConfig.Builder =
                            MarketingCloudConfig.builder()
                        pushBuilder.setApplicationId(appId)
                        pushBuilder.setAccessToken(token)
                        pushBuilder.setSenderId(senderId)
                        pushBuilder.setMarketingCloudServerUrl(url)
                        pushBuilder.setMid(mid)
                        pushBuilder.setNotificationCustomizationOptions(
                            NotificationCustomizationOptions.create(
                                R.drawable.ic_launcer
                            )
                        )
                        // Inbox is off while analytics and PI analytics are on; the built push
                        // config is the only module placed in SFMCSdkModuleConfig.
                        pushBuilder.setInboxEnabled(false)
                        pushBuilder.setAnalyticsEnabled(true)
                        pushBuilder.setPiAnalyticsEnabled(true)
                        val module: SFMCSdkModuleConfig.Builder =
                            SFMCSdkModuleConfig.Builder()
                        module.pushModuleConfig = pushBuilder.build(app)
                        val configuration: SFMCSdkModuleConfig =
                            module.build()
                        // Configuration completes through the callback, so isSfmcInitialized may
                        // still be false when initSfmc returns.
                        SFMCSdk.configure(
                            app,
                            configuration
                        ) { initStatus ->
                            Log.d(
                                TAG,
                                ">>> app initSfmc status " + initStatus.status
                            )
                            val status = initStatus.status
                            if (status == 1) {
                                Log.d(
                                    TAG,
                                    ">>> app initSfmc status SUCCESS : " + initStatus.status
                                )
                                isSfmcInitialized = true
                            } else {
                                Log.d(
                                    TAG,
                                    ">>> app initSfmc status not SUCCESS :" + initStatus.status
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any Exception while reading config or building the modules is logged and
                // swallowed, leaving isSfmcInitialized false.
                Log.e(TAG, "error occured...", e)
            }


        }
    }
}
