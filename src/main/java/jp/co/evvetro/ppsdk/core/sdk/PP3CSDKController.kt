/*
 * Runs the SDK as a single controller: on construction it migrates older data, builds the shared
 * SdkContext, loads optional libraries by reflection and starts a first state update. Each
 * updateSDKState call creates a fresh HandlerThread, hands it to every core component and loaded
 * library through updateState, then queues work on it that registers migrated location and Wi-Fi
 * data and detects a change in the working state. Remote config updates, certain system intents
 * and the constructor all trigger that update. Location-change intents go to a separate, lazily
 * created event thread, and setAppAuthInfo copies an auth JSON response into the SDK settings.
 */
package jp.co.evvetro.ppsdk.core.sdk

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import java.io.IOException
import java.util.concurrent.CountDownLatch
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLibraryIF
import jp.co.evvetro.ppsdk.core.interfaces.PP3CLocationDBEntity
import jp.co.evvetro.ppsdk.core.interfaces.PP3CPPSdkState
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * [jp.pp.android] SDK動作コントローラークラス
 */
class PP3CSDKController private constructor(mContext: Context) {

    // 各ライブラリコントローラークラス名
    companion object {
        /**
         * Looked up by name in initLibrary, so a class absent from the build yields a null library
         * rather than a failure.
         */
        private const val DEBUG_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.debug.l2.PP3DDebugController"
        private const val GEO_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.geo.l2.PP3GGeoLibrary"
        private const val BEACON_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.beacon.l2.PP3BBeaconLibrary"
        private const val ADID_MANAGER_CLASS_NAME = "jp.co.evvetro.ppsdk.adid.PP3AAdidLibrary"
        private const val NOTICE_CONTROLLER_CLASS_NAME = "jp.co.evvetro.ppsdk.notice.l2.PP3NNoticeLibrary"

        /**
         * Key under which the constructor registers its remote config callback with the resource
         * manager.
         */
        private const val REMOTE_CONFIG_CALLBACK_ID = "PPSDK3C:RemoteConfigCallback"

        /** 作成するSDK動作制御スレッドのスレッド名 */
        private const val SDK_CONTROLLER_THREAD_NAME = "PPSDK3C:SdkController"
        /** 作成するイベント発生専用スレッドのスレッド名 */
        private const val SDK_EVENT_THREAD_NAME = "PPSDK3C:SdkEvent"

        /**
         * Created on the first getInstance call; the Context from that first call is kept and
         * contexts passed later are ignored.
         */
        private var instance: PP3CSDKController? = null
        fun getInstance(context: Context): PP3CSDKController {
            if (null == instance) {
                instance = PP3CSDKController(context)
            }
            return instance!!
        }
    }

    /** イベント用スレッド */
    private var mSdkEventThread: HandlerThread? = null

    /** スレッドインデックス（スレッド名に付与） */
    private var threadIndex: Long = 0

    /** イベント用スレッドハンドラー */
    private var mSdkEventHandler: Handler? = null

    /** 各ライブラリ用インターフェース */
    private var mDebugLibraryIF: PP3CLibraryIF? = null
    /**
     * A null value here means the library was not loaded or was dropped for a version mismatch,
     * and every use goes through a safe call.
     */
    private var mNoticeLibraryIF: PP3CLibraryIF? = null
    private var mGeoLibraryIF: PP3CLibraryIF? = null
    private var mAdidLibraryIF: PP3CLibraryIF? = null
    private var mBeaconLibraryIF: PP3CLibraryIF? = null

    // SDKコンテキスト
    var mSdkContext: SdkContext

    // アップグレードマネージャー
    private val mVersionUpManager: VersionUpManager

    // アップグレード前の位置情報データリスト
    private var mOldLocationList: ArrayList<PP3CLocationDBEntity>?
    // アップグレード前のWi-Fiデータリスト
    private var mOldWiFiDataList: ArrayList<JSONArray>?

    // 動作状態の切り替え検出用
    private var mWork = false

    /**
     * mWork is read before the first updateSDKState so that pass compares against the state found
     * at start-up.
     */
    init {
        // アップグレードマネージャー生成とマイグレーション実行
        mVersionUpManager = VersionUpManager(mContext)
        // Migration runs first so the old location and Wi-Fi lists are ready; they stay in memory
        // until an update pass registers them.
        mVersionUpManager.migrate()
        mOldLocationList = mVersionUpManager.oldLocationList
        mOldWiFiDataList = mVersionUpManager.oldWiFiDataList

        // SDKコンテキスト生成
        mSdkContext = SdkContext(mContext)
        // デバッグログ生成基底クラスにリモート設定が更新された時のコールバックを追加
        mSdkContext.debugLogGenerator.setupCallback()
        // リモートコンフィグが更新された時のコールバックを追加
        mSdkContext.s3ResourceManager.addRemoteConfigCallback(REMOTE_CONFIG_CALLBACK_ID) {
            // SDK動作更新処理の呼び出し
            updateSDKState(true)
            // Value returned by the callback lambda; the remote config update itself blocks until
            // the pass finishes, because updateSDKState is called with true.
            true
        }
        // 動作状態取得
        mWork = getCurrentSDKState()
        // Each loaded library is kept only if the version stored for it equals this value.
        val ppmVer = mSdkContext.appSettingAccessor.ppmVer

        // デバッグコントローラー初期化
        mDebugLibraryIF = initLibrary(DEBUG_CONTROLLER_CLASS_NAME)

        // お知らせコントローラー初期化
        mNoticeLibraryIF = initLibrary(NOTICE_CONTROLLER_CLASS_NAME)
        // A library whose stored version differs from ppmVer is dropped even though initLibrary
        // has already run its initLibrary; if the class is missing, the stored version is cleared
        // instead.
        if (null == mNoticeLibraryIF) {
            // ライブラリの状態がnullの場合はライブラリバージョン設定値はnull
            mSdkContext.appSettingAccessor.noticeVer = null
        }
        else if (ppmVer != mSdkContext.appSettingAccessor.noticeVer) {
            // 前回のバージョンと異なる場合
            mNoticeLibraryIF = null
        }

        // Geo リソースコントローラー初期化
        mGeoLibraryIF = initLibrary(GEO_CONTROLLER_CLASS_NAME)
        if (null == mGeoLibraryIF) {
            // ライブラリの状態がnullの場合はライブラリバージョン設定値はnull
            mSdkContext.appSettingAccessor.geoVer = null
        }
        else if (ppmVer != mSdkContext.appSettingAccessor.geoVer) {
            // 前回のバージョンと異なる場合
            mGeoLibraryIF = null
        }

        // 広告IDコントローラー初期化
        mAdidLibraryIF = initLibrary(ADID_MANAGER_CLASS_NAME)
        if (null == mAdidLibraryIF) {
            // ライブラリの状態がnullの場合はライブラリバージョン設定値はnull
            mSdkContext.appSettingAccessor.adidVer = null
        }
        else if (ppmVer != mSdkContext.appSettingAccessor.adidVer) {
            // 前回のバージョンと異なる場合
            mAdidLibraryIF = null
        }

        // Beacon リソースコントローラー初期化
        mBeaconLibraryIF = initLibrary(BEACON_MANAGER_CLASS_NAME)
        if (null == mBeaconLibraryIF) {
            // ライブラリの状態がnullの場合はライブラリバージョン設定値はnull
            mSdkContext.appSettingAccessor.beaconVer = null
        }
        else if (ppmVer != mSdkContext.appSettingAccessor.beaconVer) {
            // 前回のバージョンと異なる場合
            mBeaconLibraryIF = null
        }

        // SDK動作更新処理の呼び出し
        updateSDKState(false)
    }

    /**
     * 現在の状態を確認する
     * @return 業務実行の有無(true:実行有り/false:実行無し)
     */
    private fun getCurrentSDKState(): Boolean {
        // LOADING keeps the previous result, so with mWork true and state LOADING this returns
        // true; any state other than WORK or LOADING gives false.
        return when (mSdkContext.sdkStateManager.ppSdkState) {
            PP3CPPSdkState.WORK -> true
            PP3CPPSdkState.LOADING -> mWork
            else -> false
        }
    }

    /**
     * 位置情報DBデータの引き継ぎ
     *  アップグレード前の位置情報データを1件ずつ位置情報DBへ登録する。
     */
    private fun inheritLocationData() {
        // The list is cleared only after every entry is registered, so an exception part way
        // leaves it set and a later pass starts again from its first entry.
        if (null != mOldLocationList) {
            mOldLocationList!!.forEach { locationData ->
                // 取り出したロケーションデータを登録処理に渡す
                mSdkContext.locationDbAccessor.registerLocation(locationData)
            }
            mOldLocationList = null
        }
    }

    /**
     * Wi-Fiログの引き継ぎ
     *  アップグレード前のWi-Fiデータから引き継ぎ用のWi-Fiログを生成する。
     */
    @Throws(IOException::class, JSONException::class)
    private fun inheritWiFiData() {
        // Like the location list, the Wi-Fi list is cleared only after the log is generated
        // without throwing.
        if (null != mOldWiFiDataList) {
            mSdkContext.wifiLogger.generateInheritWiFiLog(mOldWiFiDataList!!)
            mOldWiFiDataList = null
        }
    }

    /**
     * ライブラリクラスの初期化
     * @param libraryClass ライブラリのコントローラークラス名
     * @return ライブラリクラスの管理クラスインターフェース(ライブラリが有効な場合に返却)
     */
    private fun initLibrary(
        libraryClass: String
    ): PP3CLibraryIF? {
        // Stays null on any failure: class not found, class not a Kotlin object, object not a
        // PP3CLibraryIF, or its initLibrary throwing.
        var returnValue: PP3CLibraryIF? = null
        try {
            // リフレクションを使用して対象ライブラリクラスのインスタンスを取得
            val libraryClazz = Class.forName(libraryClass)
            // objectInstance is null unless the class is a Kotlin object declaration, and casting
            // that null to the non-null type throws into the catch below.
            val library = libraryClazz.kotlin.objectInstance as PP3CLibraryIF
            library.initLibrary(mSdkContext)
            returnValue = library
        } catch (error: Exception) {
            // 例外発生時は取得失敗
        }
        return returnValue
    }

    /**
     * 必要ライブラリの権限リクエスト
     * @param permitList 権限リクエスト時に必要なパーミッションリスト
     */
    fun addLibraryPermissionsIfNeeded(
        permitList: ArrayList<String>
    ) {
        // Both preference flags default to true, so a library that is loaded gets the list when
        // the flag was never written; a null library is skipped.
        try {
            // Bluetoothライブラリの許可経験を確認
            if (mSdkContext.preferences.getBoolean(
                    "isRequestBluetoothPermit", true
                )
            ) {
                // Bluetoothライブラリの権限リクエスト
                mBeaconLibraryIF?.requestLibraryPermissionDialog(permitList)
            }

            // お知らせライブラリの許可経験を確認
            if (mSdkContext.preferences.getBoolean(
                    "isRequestPushPermit", true
                )
            ) {
                // お知らせライブラリの権限リクエスト
                mNoticeLibraryIF?.requestLibraryPermissionDialog(permitList)
            }
        } catch (e: Exception) {
            // 例外発生
        }
    }

    /**
     * Intent受け取り処理
     * @param intent Intent
     */
    fun onIntentReceive(intent: Intent) {
        // Intentのアクション種類で処理の振り分けを行う
        when (intent.action) {
            // 時刻変化・端末再起動・アプリ更新時はSDKの状態確認を行う
            Intent.ACTION_TIME_CHANGED, Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED -> {
                // デバッグログ生成
                mSdkContext.debugLogger.generateDebugLog("debug", "イベント受信 action:${intent.action}, intent:$intent", null)
                // Runs without waiting, so the intent handler returns before the update pass
                // completes.
                updateSDKState(false)
            }
            // 位置情報変更時は保存処理を行う
            "jp.pp.android.location.changed" -> {
                // The event thread is started on the first location intent and reused for all
                // later ones.
                if (null == mSdkEventHandler) {
                    mSdkEventThread = HandlerThread(SDK_EVENT_THREAD_NAME)
                    mSdkEventThread!!.start()
                    mSdkEventHandler = Handler(mSdkEventThread!!.looper)
                }
                // Location saving runs on the event thread, and any exception it throws is
                // discarded there.
                mSdkEventHandler?.post {
                    try {
                        // 位置情報保存処理
                        mSdkContext.locationUpdater.updateLocation(intent)
                    } catch (e: Exception) {
                        // 例外発生
                    }
                }
            }
        }
    }

    /**
     * [APP認証]レスポンス設定処理
     * @param appAuthResponse [APP認証]レスポンス
     */
    fun setAppAuthInfo(appAuthResponse: String) {
        try {
            // A parse error or a missing object becomes a RuntimeException with the cause dropped;
            // settings written before the failing step stay written, e.g. without "firebase" the
            // token, update times and meshes are already stored.
            val jsonResponse = JSONObject(appAuthResponse)

            // "credential"設定
            val credential = jsonResponse.getJSONObject("credential")
            mSdkContext.s3TokenAccessor.updateS3Token(credential)

            // "app_resource_update_time"設定
            val appResourceUpdateTime = jsonResponse.getJSONObject("app_resource_update_time")
            // optLong yields 0 for a missing key, so an absent "geo" time is stored as 0.
            mSdkContext.appResourceSettings.setRemoteconfigUpdateTime(appResourceUpdateTime.optLong("remoteconfig"))
            mSdkContext.appResourceSettings.setGeoResourceUpdateTime(appResourceUpdateTime.optLong("geo"))
            mSdkContext.appResourceSettings.setBeaconResourceUpdateTime(appResourceUpdateTime.optLong("beacon"))
            mSdkContext.appResourceSettings.setWifiUpdateTime(appResourceUpdateTime.optLong("wifi"))
            mSdkContext.appResourceSettings.setNoticeResourceUpdateTime(appResourceUpdateTime.optLong("notice"))

            // "app_config"設定
            val appConfig = jsonResponse.getJSONObject("app_config")
            // Both mesh values default to 2 when the key is missing or not a number.
            mSdkContext.appResourceSettings.setGeoResourceMesh(appConfig.optInt("geo_resource_mesh", 2))
            mSdkContext.appResourceSettings.setBeaconResourceMesh(appConfig.optInt("beacon_resource_mesh", 2))

            // "firebase"設定
            val firebase = jsonResponse.getJSONObject("firebase")
            // optString does not throw on a missing key, so only a missing "firebase" object fails
            // this section.
            mSdkContext.appResourceSettings.setFirebaseApplicationID(firebase.optString("application_id"))
            mSdkContext.appResourceSettings.setFirebaseProjectID(firebase.optString("project_id"))
            mSdkContext.appResourceSettings.setFirebaseSdkApiKey(firebase.optString("sdk_api_key"))
            mSdkContext.appResourceSettings.setFirebaseSenderID(firebase.optString("sender_id"))

        } catch (e: Exception) {
            throw RuntimeException("App Auth response error.")
        }
    }

    /**
     * SDK動作更新処理
     * @param syncFlag 処理待ち合わせ要求フラグ(true:待ち合わせ要/false:待ち要無し)
     */
    fun updateSDKState(syncFlag: Boolean) {
        // インクリメント
        threadIndex += 1

        // SDK動作処理スレッド作成(名前は都度インデックス付与)
        val sdkControllerThread = HandlerThread("$SDK_CONTROLLER_THREAD_NAME:" + threadIndex)
        // The index makes the names unique per call, e.g. the third call starts
        // "PPSDK3C:SdkController:3".
        sdkControllerThread.start()
        // Tasks posted through this handler run on the new thread one after another, in the order
        // they were posted.
        val sdkControllerHandler = Handler(sdkControllerThread.looper)

        // 全クラスへスレッドを送り、状態更新

        // Coreライブラリ
        // 「デバッグログ生成」ライブラリへの処理
        mSdkContext.debugLogger.updateState(sdkControllerThread)
        // 「RTログセンダー」ライブラリへの処理
        mSdkContext.rtLogSender.updateState(sdkControllerThread)
        // 「データ同期管理」ライブラリへの処理
        mSdkContext.dataSyncManager.updateState(sdkControllerThread)
        // 「イベントロガー」ライブラリへの処理
        mSdkContext.eventLogger.updateState(sdkControllerThread)
        // 「ユーザーロガー」ライブラリへの処理
        mSdkContext.userLogger.updateState(sdkControllerThread)
        // 「Wi-Fiロガー」ライブラリへの処理
        mSdkContext.wifiLogger.updateState(sdkControllerThread)
        // 「位置情報アップデート」ライブラリへの処理
        mSdkContext.locationUpdater.updateState(sdkControllerThread)
        // 「アップロード管理」ライブラリへの処理
        mSdkContext.uploadManager.updateState(sdkControllerThread)

        // 各ライブラリ
        // 「デバッグ」ライブラリへの処理
        mDebugLibraryIF?.updateState(sdkControllerThread)
        // 「お知らせ」ライブラリへの処理
        mNoticeLibraryIF?.updateState(sdkControllerThread)
        // 「広告ID」ライブラリへの処理
        mAdidLibraryIF?.updateState(sdkControllerThread)
        // 「Geo」ライブラリへの処理
        mGeoLibraryIF?.updateState(sdkControllerThread)
        // 「Beacon」ライブラリへの処理
        mBeaconLibraryIF?.updateState(sdkControllerThread)

        // 「SDK状態通知」ライブラリへの処理
        mSdkContext.stateNotifier.updateState(sdkControllerThread)

        // 処理の追加
        sdkControllerHandler.post {
            // This runs on the new controller thread after every updateState call above. Each
            // update has a thread of its own, so passes hold the controller's lock and run one at a
            // time. An exception in location inheritance skips Wi-Fi inheritance and the state
            // check for this pass.
            synchronized(this) {
                try {
                    // 位置ログDB引継ぎ処理
                    inheritLocationData()
                    // Wi-FiログDB引継ぎ処理
                    inheritWiFiData()
                    // The previous value is captured inside the lock, so two passes cannot both
                    // compare against the same old state.
                    val beforeFlag = mWork
                    mWork = getCurrentSDKState()
                    // Example: mWork false and the state now WORK makes mWork true, so the user
                    // log and RT logs are sent once; a LOADING state leaves mWork unchanged and
                    // sends nothing.
                    if (beforeFlag != mWork) {
                        // SDKの動作状態に変化があった場合
                        // SDKの動作状態に合わせてユーザログを送信
                        mSdkContext.userLogger.generateUserLog()
                        mSdkContext.rtLogSender.sendRTLogs()
                    }
                } catch (e: Exception) {
                    // 例外発生
                }
            }
        }

        // 待ち合わせが必要な場合、カウントダウンの実行をキューに追加して、カウントダウンの完了を待ち合わせする
        if (syncFlag) {
            // Posted after the inheritance task on the same looper, so the count reaches zero only
            // once that task has finished.
            val syncCountDown = CountDownLatch(1)

            sdkControllerHandler.post {
                try {
                    syncCountDown.countDown()

                } catch (e: Exception) {
                    // 例外発生
                }
            }
            // Blocks the calling thread until the queued countdown runs; when syncFlag is false
            // the method returns as soon as the tasks are queued.
            syncCountDown.await()
        }
    }
}
