/*
 * Plugs geo into the SDK's library interface. initLibrary saves the context, stores the geo
 * version in app settings and initializes the shared controller, and updateState forwards to that
 * controller.
 */
package jp.co.evvetro.ppsdk.geo.l2

import android.os.HandlerThread
import java.util.ArrayList
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CSDKContextIF

object PP3GGeoLibrary : PP3CLibraryIF {
    private var mGeoController: PP3GGeoController? = null
    private var mSdkContext: PP3CSDKContextIF? = null

    /** 初期化 */
    override fun initLibrary(sdkContext: PP3CSDKContextIF) {
        mSdkContext = sdkContext

        // ライブラリーバージョンを保存
        sdkContext.appSettingAccessor?.setGeoVer("3.5.0")

        // Geoオブジェクトの生成
        val geoController = PP3GGeoController.getInstance()
        mGeoController = geoController
        geoController.init(sdkContext)
    }

    /** 権限ダイアログリクエスト */
    override fun requestLibraryPermissionDialog(permitList: ArrayList<String>) {
    }

    /**
     * 状態更新処理
     */
    override fun updateState(sdkThread: HandlerThread) {
        try {
            // This does nothing before initLibrary, since the controller field is still null, and
            // any exception from the update is dropped.
            mGeoController?.updateState(sdkThread)
        }catch (e: Exception){
            // do nothing
        }
    }
}
