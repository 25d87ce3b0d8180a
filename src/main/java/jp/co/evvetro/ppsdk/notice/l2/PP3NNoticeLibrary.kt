/*
 * Holds the SDK context for the notice library and creates the notice controller singleton during
 * initialization. initLibrary must run before updateState, because the lateinit controller field
 * throws if it is read first; the permission step instead returns quietly when no context has been
 * set. On Android 13 and later, apps that target an older SDK get a default-importance
 * notification channel created here. Apps that target 13 or later instead have the runtime
 * notification permission added to the caller's request list when it is not yet granted.
 */
package jp.co.evvetro.ppsdk.notice.l2

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.HandlerThread

import androidx.core.content.ContextCompat

import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

/**
 * PP3.Noticeライブラリ内で現在有効となっているmSdkContextを保持するクラス
 */


object PP3NNoticeLibrary : PP3CLibraryIF {

    private var mSdkContext: PP3CSDKContextIF? = null

    private lateinit var noticeController: PP3NNoticeController

    /**
     * ライブラリを初期化する
     *
     * @param sdkContext
     */
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext
        sdkContext.appSettingAccessor.setNoticeVer("3.5.0")
        // apply runs init on the singleton before it is stored, so the field never holds a
        // controller that has not been initialized.
        noticeController = PP3NNoticeController.getInstance().apply {
            init(sdkContext)
        }
    }


    /**
     * 権限のリクエストリスト
     * targetSdkVersionが33未満の場合は通知チャネルを作成する
     *
     * @param permitList リクエストに含める权限名
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
        val sdkContext = mSdkContext ?: return
        val context = sdkContext.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.applicationInfo.targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
                // Always true at this point, because API 33 (TIRAMISU) is above API 26 (O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val notificationManager =
                        sdkContext.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    // The null check creates the channel once, and later calls skip it.
                    if (notificationManager.getNotificationChannel(
                            "jp.evvetro.ppsdk3.android.notice.ChannelId") == null) {
                        val channel = NotificationChannel(
                            "jp.evvetro.ppsdk3.android.notice.ChannelId",
                            try {
                                sdkContext.appSettingAccessor.noticeLabel
                            } catch (e: RuntimeException) {
                                // Fallback label: labelRes 0 means the app label is a plain
                                // string, so nonLocalizedLabel is used; otherwise the resource is
                                // resolved. A fixed Japanese suffix is then appended.
                                context.applicationInfo.labelRes.let {
                                    if (it == 0) context.applicationInfo.nonLocalizedLabel.toString() else context.getString(
                                        it)
                                } + "からのお知らせ"
                            },
                            //channel description not use
                            NotificationManager.IMPORTANCE_DEFAULT
                        )
                        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                        notificationManager.createNotificationChannel(channel)
                    }
                }
            } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
                permitList.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }


    /**
     * 状態保存・復帰
     *
     * @param sdkThread ワーカースレッド
     */
    override fun updateState(sdkThread: HandlerThread) {
        noticeController.updateState(sdkThread)
    }
}
