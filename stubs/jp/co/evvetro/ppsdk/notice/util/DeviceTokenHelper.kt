// Stand-in for the push/geo SDK's device token helper (missing): the push token for the SDK's
// Firebase project, which app authentication names; "device_token_error" while it names none or
// no token can be had. The token itself comes from the Firebase instance id (a stand-in too).
package jp.co.evvetro.ppsdk.notice.util

import android.content.Context
import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object DeviceTokenHelper {
    private const val DEVICE_TOKEN_ERROR = "device_token_error"

    @JvmStatic
    fun getDeviceToken(context: Context, sdkContext: PP3CSDKContextIF): String {
        if (TextUtils.isEmpty(sdkContext.appSettingAccessor.firebaseSenderID)) {
            return DEVICE_TOKEN_ERROR
        }
        val task = FirebaseInstanceId.getInstance().instanceId
        val done = CountDownLatch(1)
        task.addOnCompleteListener({ it.run() }) { done.countDown() }
        if (!done.await(30, TimeUnit.SECONDS) || !task.isSuccessful) {
            return DEVICE_TOKEN_ERROR
        }
        return task.result?.token ?: DEVICE_TOKEN_ERROR
    }
}
