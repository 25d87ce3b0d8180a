/*
 * Maps a bridge method name to a new NativeLogic instance for it, returning null when the name is
 * unknown. Every call constructs a fresh object, so this class shares no state between requests.
 * The "appKill" entry differs: it acts at once during lookup and returns null. A caller therefore
 * cannot tell it from an unknown name by the return value alone.
 */
package app.bridge.logic

import app.bridge.base.NativeLogic
import jp.co.quarotia.QuarotiaFlutterApplication

/**
 * デフォルトのネイティブロジックファクトリクラス
 */
class DefaultNativeLogicFactory {
    companion object {
        private val TAG = "DefaultNativeLogicFactory"
    }

    /**
     * Names are matched exactly and case-sensitively, so "AIBeaconPush" must keep its capitals and
     * "clearUserInfo" its camel case.
     */
    fun createLogic(methodName: String): NativeLogic? {
        return when (methodName) {

            /* 保存された予約情報をクリアする */
            "clearCachedReservations" -> ClearCachedReservationsLogic()
            /* アプリ設定表示 */
            "openAppSettingView" -> OpenAppSettingViewLogic()
            /* 後処理問い合わせ */
            "confirmHasProcForReturnBG" -> ConfirmAfterProcForRetBGLogic()
            /* 環境パラメータをネイティブに適用 */
            "applyEnvParams2Native" -> ApplyEnvParamsLogic()
            /* ソフトキーボード制御 */
            "changeSoftInputMode" -> ChangeSoftInputModeLogic()
            /* 顧客IDを送信 */
            "sendCustomerId2GP" -> SendCustomerIdLogic()
            /* ユーザー情報をクリア */
            "clearUserInfo" -> ClearUserInfoLogic()
            /* アプリ終了 */
            "appKill" -> {
                // Runs as a side effect of the lookup itself. The !! throws NullPointerException
                // if getInstance returns null.
                QuarotiaFlutterApplication.getInstance()!!.kill(null)
                null
            }

            /* 現在地取得 */
            "getCurrentLocation" -> GetCurrentLocationLogic()
            /* 予約完了回数をカウントアップ */
            "countupReserved" -> CountupReservedLogic()
            /* 地域検索初期設定 */
            "getDefaultRegion" -> GetDefaultRegionLogic()
            /* 現在地取得許可確認 */
            "getLocationServiceStat" -> CheckLocAccessPermissionLogic()

            /* ログイン情報保存 */
            "saveUserAndPass" -> StoreAuthInfoLogic()
            /* アプリ起動 */
            "startApplication" -> StartAppLogic()
            /* 設定値保存 */
            "storePreferences" -> StorePreferencesLogic()
            /* ユーザープロファイル適用 */
            "applyUserProfile" -> ApplyUserProfileLogic()
            /* 端末の言語を取得 */
            "getDeviceLocale" -> GetDeviceLocaleLogic()
            /* server push の受信可否確認 */
            "hasReceiveSrvPushAuth" -> PushAuthChecker()
            /* 初回起動か確認 */
            "isAppFirstOpen" -> ConfirmAppFirstOpenLogic()
            /* 輝度変更 */
            "changeBrightness" -> ChangeBrightnessLogic()
            /* ログイン状態適用 */
            "loginStatus" -> SaveSfmcStatusLogic()

            /* 位置情報許可画面表示 */
            "openLocPermissionView" -> PermissionListener()

            "trackingEvent" -> AppTrackingLogic()
            "openUrlOnOtherApp" -> OpenUrlOnOtherAppLogic()
            "manageNewsIds" -> ManageNewsIdsLogic()
            "AIBeaconPush" -> SetAIBeaconPushFlgLogic()
            "isAvailableNetwork" -> CheckNetworkStatusLogic()

            else -> {
                // Unrecognised names fall through here, so every caller must handle a null logic.
                null
            }
        }
    }
}
