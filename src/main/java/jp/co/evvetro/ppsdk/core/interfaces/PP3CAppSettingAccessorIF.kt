/*
 * Declares the contract for reading and writing SDK settings kept by an implementation. It covers
 * the app auth key and build info, the SDK and per-service start flags, and the service version
 * strings. It also covers the Firebase configuration values, resource update times and mesh codes,
 * and the notification icon and label. The companion holds the preference key strings and manifest
 * meta-data names that go with these properties. The notification icon and label getters declare
 * PackageManager.NameNotFoundException, so callers must be ready for that failure.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager

/**
 * [PP3CAppSettingAccessorIF]
 * アプリ設定情報管理インターフェース
 */
interface PP3CAppSettingAccessorIF {

    /**
     * The only writable member of this group; ppmVer, serverEnv and buildType below are read-only
     * for callers.
     */
    var appAuthKey: String
    val ppmVer: String
    val serverEnv: String
    val buildType: String

    /**
     * SDK開始フラグ
     *
     * @return: SDK動作中ならTrue、停止中ならFalse
     */
    var ppsdkStart: Boolean

    //////////////////////////
    // SDKバージョン情報
    //////////////////////////
    /**
     * 広告IDサービスバージョン
     *
     */
    var adidVer: String

    /**
     * geoサービスバージョン
     *
     */
    var geoVer: String

    /**
     * 不具合調査バージョン
     *
     */
    var debugVer: String
    /**
     * 通知サービスバージョン
     *
     */
    var noticeVer: String
    /**
     * Beaconサービスバージョン
     *
     */
    var beaconVer: String

    //////////////////////////
    // 各サービスの開始フラグ
    //////////////////////////

    /**
     * geo起動フラグ
     *
     * @return: 起動中ならTrue、停止中ならFalse
     */
    var geoStart: Boolean
    /**
     * Beacon起動フラグ
     *
     * @return: 起動中ならTrue、停止中ならFalse
     */
    var beaconStart: Boolean
    /**
     * 通知起動フラグ
     *
     * @return: 起動中ならTrue、停止中ならFalse
     */
    var noticeStart: Boolean

    /**
     * Firebase Remote Config 呼び出し日時
     *
     */
    var remoteconfigUpdateTime: Long

    /**
     * Firebase Sender ID
     *
     */
    var firebaseSenderID: String

    /**
     * Firebase Project ID
     *
     */
    var firebaseProjectID: String

    /**
     * Firebase SDK API Key
     *
     */
    var firebaseSdkApiKey: String

    /**
     * Firebase Application ID
     *
     */
    var firebaseApplicationID: String

    /**
     * geoリソース更新日時
     */
    var geoResourceUpdateTime: Long

    /**
     * geoリソースメッシュコード
     *
     */
    var geoResourceMesh: Int

    /**
     * beaconリソース更新日時
     */
    var beaconResourceUpdateTime: Long

    /**
     * beaconリソースメッシュコード
     *
     */
    var beaconResourceMesh: Int


    /**
     * 通知リソース更新日時
     */
    var noticeResourceUpdateTime: Long

    /**
     * For Java callers the getter is declared to throw the checked
     * PackageManager.NameNotFoundException, which must be caught; the setter declares no
     * exception.
     */
    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeIcon : Int

    @get:Throws(PackageManager.NameNotFoundException::class)
    var noticeLabel : String

    /**
     * Paired with the companion key PREF_KEY_UPDATE_TIME_WIFI_RESOURCE, whose string value is
     * wifiUpdateTime.
     */
    var wifiUpdateTime : Long

    companion object {
        /**
         * Prefキー
         */
        const val PREF_KEY_SDK_START = "isSdkStart"
        /**
         * Version keys use exactly the same strings as their property names.
         */
        const val PREF_KEY_ADID_VER = "adidVer"
        const val PREF_KEY_GEO_VER = "geoVer"
        const val PREF_KEY_DEBUG_VER = "debugVer"
        const val PREF_KEY_NOTICE_VER = "noticeVer"
        const val PREF_KEY_BEACON_VER = "beaconVer"
        /**
         * Start flag keys add an is prefix, so their strings differ from the property names
         * geoStart, beaconStart and noticeStart.
         */
        const val PREF_KEY_GEO_START = "isGeoStart"
        const val PREF_KEY_BEACON_START = "isBeaconStart"
        const val PREF_KEY_NOTICE_START = "isNoticeStart"
        const val PREF_KEY_UPDATE_TIME_REMOTE_CONFIG = "remoteconfigUpdateTime"
        const val PREF_KEY_FIREBASE_SENDER_ID = "firebaseSenderID"
        const val PREF_KEY_FIREBASE_PROJECT_ID = "firebaseProjectID"
        const val PREF_KEY_FIREBASE_SDK_API_KEY = "firebaseSdkApiKey"
        const val PREF_KEY_FIREBASE_APPLICATION_ID = "firebaseApplicationID"
        const val PREF_KEY_UPDATE_TIME_GEO_RESOURCE = "geoResourceUpdateTime"
        const val PREF_KEY_GEO_RESOURCE_MESH = "geoResourceMesh"
        /**
         * This key string is beaconUpdateTime, not beaconResourceUpdateTime, whereas the geo and
         * notice resource keys repeat their property names.
         */
        const val PREF_KEY_UPDATE_TIME_BEACON_RESOURCE = "beaconUpdateTime"
        const val PREF_KEY_BEACON_RESOURCE_MESH = "beaconResourceMesh"
        const val PREF_KEY_UPDATE_TIME_NOTICE_RESOURCE = "noticeResourceUpdateTime"
        const val PREF_KEY_UPDATE_TIME_WIFI_RESOURCE = "wifiUpdateTime"
        // アプリ認証キーのMetadata名
        const val META_DATA_PPSDK_APP_ID = "ppsdk3_app_auth_key"
        // Manifest Notification Metadata指定用
        const val META_DATA_PPSDK_NOTICE_ICON = "ppsdk3_notice_icon"
        /**
         * Used together with META_DATA_PPSDK_NOTICE_ICON, matching the noticeLabel and noticeIcon
         * properties.
         */
        const val META_DATA_PPSDK_NOTICE_LABEL = "ppsdk3_notice_label"
        // リクエスト履歴保存フラグ
        const val META_DATA_SAVE_REQUEST_HISTORY_FLAG = "save_request_history_flag"
        // バックグラウンド禁則処理フラグ
        const val META_DATA_PPSDK_NOBACKGROUND_FLAG = "ppsdk3_nobackground_flag"
    }
}
