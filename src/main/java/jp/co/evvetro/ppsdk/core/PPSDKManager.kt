/*
 * Acts as the single entry point of the SDK for the host app. It wraps one controller and its
 * shared SDK context, and forwards each public call to that context's state, user data,
 * preferences or location check-in. init (or, failing that, sharedManager) must create the
 * instance first. serviceStart checks the network and runs app authentication on a worker thread.
 * On success it marks the SDK started, reports through the callback, saves the start options to
 * preferences and may open a permission dialog. The host activity must pass its permission results
 * to onRequestPermissionsResult, which can open a second dialog for background location before
 * refreshing SDK state.
 */
package jp.co.evvetro.ppsdk.core

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import androidx.annotation.Keep
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import jp.co.evvetro.ppsdk.core.consts.PP3CUserInformationDisclosureType
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF
import jp.co.evvetro.ppsdk.core.sdk.PP3CSDKController
import jp.co.evvetro.ppsdk.core.network.request.NetworkRequestHelper
import jp.co.evvetro.ppsdk.core.user_information_disclosure.DialogDisclosureCallback
import jp.co.evvetro.ppsdk.core.user_information_disclosure.LowerHalfDisclosureCallback
import jp.co.evvetro.ppsdk.core.user_information_disclosure.UserInformationDisclosureCallbackHolder
import jp.co.evvetro.ppsdk.core.user_information_disclosure.entity.UserInformationDisclosureEntity
import jp.co.evvetro.ppsdk.core.user_information_disclosure.model.UserInformationDisclosureModel
import jp.co.evvetro.ppsdk.core.user_information_disclosure.view.PP3CUserInformationDisclosureWebViewActivity

/**
 * One instance is kept in the companion object. Because init registers it as an activity lifecycle
 * listener, each activity start refreshes SDK state.
 */
class PPSDKManager private constructor(context: Context) : Application.ActivityLifecycleCallbacks {


    /**
     * sharedManager rebinds this to the application context of whatever context it is given, so it
     * is never an activity. It is the context used for network and permission checks.
     */
    private var mContext = context
    /**
     * The controller is fetched once, at construction. Later sharedManager calls update the
     * application context inside the controller's SDK context rather than fetching a new
     * controller.
     */
    private var mSdkController = PP3CSDKController.getInstance(context)
    /**
     * Holds only the thread started by the latest serviceStart. A new serviceStart or a
     * serviceStop interrupts it, and serviceStop also drops the reference.
     */
    private var mAppAuthThread: Thread? = null

    // ------------------------------------------------------------------------
    // SDK初期化系
    // ------------------------------------------------------------------------
    @Keep
    companion object {

        /**
         * Key inside the option map given to updateLocationAndCheckIn; this class passes the map
         * on without reading it.
         */
        const val CHECKIN_OPTION_LOCATION_ACCURACY_MODE = "locationAccuracyMode"
        /**
         * The four SDK_START_OPTION keys are used twice: as keys of serviceStart's option map and,
         * through saveSdkOption, as preference names. Every read of them in this class defaults to
         * true, so a missing key means "request".
         */
        const val SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT = "isRequestBackgroundLocationPermit"
        const val SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT = "isRequestBluetoothPermit"
        const val SDK_START_OPTION_REQUEST_LOCATION_PERMIT = "isRequestLocationPermit"
        const val SDK_START_OPTION_REQUEST_PUSH_PERMIT = "isRequestPushPermit"

        /**
         * PPSDKManagerのシングルトンを生成する。必須。<br>
         * PPSDKManagerのシングルトンをインスタンス変数に永続化する。<br>
         */
        private lateinit var instance: PPSDKManager
        /**
         * Builds a new instance on every call, replacing any earlier one, then registers it for
         * activity callbacks. If construction throws, the error is only printed and a later
         * sharedManager creates an instance that is not registered.
         */
        @JvmStatic
        fun init(application: Application) {
            try {
                instance = PPSDKManager(application.applicationContext)
                application.registerActivityLifecycleCallbacks(instance)
                instance.mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "初期化 終了", null)
            } catch (e: Exception) {
                // Failures stay inside init: nothing is rethrown, so the caller cannot tell from
                // the call whether set-up worked.
                println("[PPSDKManager]init エラー: ${e.message}")
            }
        }

        /**
         * PPSDKManagerのシングルトンを返す。
         * @return PPSDKManagerのシングルトン
         */
        @JvmStatic
        fun sharedManager(context: Context): PPSDKManager
        {
            // Lazy creation covers callers that skipped init. Such an instance gets no lifecycle
            // callbacks, so activity starts do not trigger updateSDKState.
            if (!::instance.isInitialized) {
                instance = PPSDKManager(context.applicationContext)
            }
            instance.mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "シングルトン取得", null)
            // Every call rebinds both the manager and the SDK context to the given application
            // context, so the most recent caller's context is the one in use.
            instance.mContext = context.applicationContext
            instance.mSdkController.mSdkContext.applicationContext = context.applicationContext
            instance.mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "シングルトン取得 終了", null)
            return instance
        }
    }
    
    // ------------------------------------------------------------------------
    // SDK開始停止系
    // ------------------------------------------------------------------------
    /**
     * PP3C-SDKを開始する。<br>
     * <pre>
     * 引数optionはNullでも良い。nullを渡した場合、保存済みのオプションは削除される。<br>
     * HashMapのkey, valueは各PPSDKManager定数を参照すること。<br>
     * HashMapのvalueは、"true"か"false"を設定すること。<br>
     *
     * 通信状態を確認後、アプリ認証APIを実行する。
     * 認証成功時はPPSDKを開始状態にし、callbackを呼び出した後オプションに応じたパーミッションリクエストを行う。
     * パーミッションのコールバック処理が終わっていなくても、引数のcallbackを呼び出してしまうので
     * 本メソッドの引数callbackに処理を書いて処理をブロックしないように注意してください。
     *
     * 引数：
     * [activity] : activityのcontext
     * [option] : リクエストするパーミッションの指定
     *
     *   option.get(SDK_START_OPTION_REQUEST_LOCATION_PERMIT) --> "true" or "false"
     *   option.get(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT) --> "true" or "false"
     *   option.get(SDK_START_OPTION_REQUEST_PUSH_PERMIT) --> "true" or "false"
     *   option.get(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT) --> "true" or "false"
     *
     * [callback] コールバック(code : String, message : String)
     *
     *   ①1002 通信エラー 1003 認証失敗
     *   ②code = "0" (サービス起動成功時）
     * </pre>
     *
     * @param [activity] : activityのcontext
     * @param [option] : リクエストするパーミッションの指定
     * @param [callback] コールバック(code : String, message : String)
     */
    fun serviceStart(activity: Activity, option: HashMap<String, String>?, callback: (code: String, message: String) -> Unit) {
        // 起動処理をキャンセルされる可能性があるため、動作していたら止めるようにします。
        this.mAppAuthThread?.interrupt()
        // The check and the auth request run on a new thread, so the caller is never blocked. As a
        // result, the callback is invoked on this worker thread, not the main thread. An older
        // thread that was interrupted consults its interrupt flag only in the "200" branch, before
        // recording success.
        this.mAppAuthThread = Thread {
            try {
                mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "PPSDK起動 開始", null)

                // Each run block only scopes its locals. return@Thread leaves the whole thread
                // body, which skips authentication but still runs the finally block.
                run {
                    // ネットワーク接続を確認する。
                    val connectManager =
                        mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    // activeNetworkInfo is null when no network exists. The elvis treats that as
                    // offline, so the caller gets 1002 and no request is sent.
                    val isNetworkEnable = connectManager.activeNetworkInfo?.isConnected ?: false
                    if(!isNetworkEnable){
                        callback("1002", "通信ができませんでした")
                        return@Thread
                    }
                }

                // SDKアプリ認証を行う。
                run {
                    val sdkContext = mSdkController.mSdkContext
                    mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "アプリ認証API 実行前", null)
                    // The response is used as a pair. first is a status string matched against
                    // "200", "400" and "401"; second is an optional payload that goes to
                    // setAppAuthInfo.
                    val response = sdkContext.networkAccessor.requestAppAuth(
                        PP3CNetworkAccessorIF.getAppAuthUrl(),
                        mContext.packageName,
                        sdkContext.sdkState.appAuthKey
                    )
                    println("[PPSDKManager][serviceStart] response : $response")

                    // Only "200" starts the SDK. For example, "401" maps to callback code 1003,
                    // while "500" or any other status maps to 1002, the same code as being
                    // offline.
                    when (response.first) {
                        "200" -> {
                            // 起動処理が中断（serviceStop）された場合は開始しない。
                            if (Thread.currentThread().isInterrupted) return@Thread
                            // 成功時のみ、取得した時刻を記録する。
                            sdkContext.preferences.putLong("app_auth_last_time", Date().time)
                            println("[PPSDKManager][serviceStart] success data : ${response.second}")
                            mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "アプリ認証API 実行後 認証成功", null)

                            // A null payload skips setAppAuthInfo, and the SDK still starts. If
                            // setAppAuthInfo throws, the error is logged, 1003 is sent and
                            // ppsdkStart stays unset, though the auth time has already been
                            // stored.
                            response.second?.let {
                                // SDKの属性情報を取得し更新
                                try {
                                    mSdkController.setAppAuthInfo(it)
                                } catch (e: Exception) {
                                    println("[PPSDKManager][serviceStart] アプリ認証レスポンスエラー: ${e.stackTrace}")
                                    mSdkController.mSdkContext.debugLogger.storeErrorLog(e)
                                    callback("1003", "認証に失敗しました")
                                    return@Thread
                                }
                            }

                            // PPサービスを開始する。
                            sdkContext.sdkState.ppsdkStart = true

                            // コールバックを返す。
                            // コールバック内に画像を表示する等の時間がかかる処理をすると他のSDKの処理を
                            // ブロックすることになるので、処理はスレッド（スレッドプール）を使用して非同期で実行すべき
                            callback("0", "認証に成功しました")

                            // 権限の取得を行う。
                            saveSdkOption(option)
                            // saveSdkOption runs just before this, so the check sees this call's
                            // options. The background-location flag is not part of the check. For
                            // example, location, bluetooth and push all "false" with background
                            // "true" gives no dialog, only a state update.
                            if(this.isRequestSDKPermission()) {
                                this.requestPermissionsIfNeeded(activity)
                            } else {
                                // With no permission to ask for, no result callback will arrive,
                                // so the state refresh that onRequestPermissionsResult would do
                                // happens here instead.
                                mSdkController.updateSDKState(false)
                            }
                            return@Thread
                        }
                        else -> {
                            println("${response.first} ${response.second}")
                            mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "アプリ認証API 実行後 認証失敗(Code:${response.first}, Data:${response.second})", null)
                            // Only an explicit 400 or 401 counts as an authentication failure;
                            // every other non-200 status is reported as a communication problem.
                            when (response.first) {
                                "400", "401" -> {
                                    callback("1003", "認証に失敗しました")
                                }
                                else -> {
                                    callback("1002", "通信ができませんでした")
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // An unexpected exception is logged, but the callback is not called on this path,
                // so the caller receives no code at all.
                mSdkController.mSdkContext.debugLogger.storeErrorLog(e)
                try {
                    // Re-marks the worker as interrupted. The thread body ends right after, so
                    // this only records the state on the dying thread.
                    Thread.currentThread().interrupt()
                } catch (e: Exception) {
                    println("[PPSDKManager][serviceStart] currentThread error: ${e.stackTrace}")
                    mSdkController.mSdkContext.debugLogger.storeErrorLog(e)
                }
            } finally {
                // Runs after every exit path, including the early return@Thread cases and
                // exceptions, so each start log has a matching end log.
                mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "PPSDK起動 終了", null)
            }
        }
        // start is called on the freshly assigned field. Interrupting the previous thread at the
        // top of serviceStart only sets its flag; that thread keeps running until it finishes.
        this.mAppAuthThread?.start()
    }

    /**
     * PP3C-SDKを停止する。<br>
     * <pre>
     * 停止時処理：
     *   起動処理中のスレッドを中断する
     *   PPSDKの開始フラグ（ppsdkStart）を「false」に変更する
     *   SDK状態を更新する
     * </pre>
     */
    fun serviceStop() {
        // Stops by interrupting the auth thread, clearing ppsdkStart and then refreshing state, in
        // that order.
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "PPSDK停止 開始", null)
        // SDK起動処理をキャンセルする。
        this.mAppAuthThread?.interrupt()
        // Dropping the reference stops a later serviceStart from interrupting this thread a second
        // time.
        this.mAppAuthThread = null
        // The flag is cleared before updateSDKState so that the refresh sees the SDK as stopped.
        mSdkController.mSdkContext.sdkState.ppsdkStart = false
        mSdkController.updateSDKState(false)
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "PPSDK停止 終了", null)
    }

    /**
     * ジオサービスの起動フラグを保存し、SDK状態を更新する。
     * @param [isGeoStart] ジオサービスの起動状態
     */
    fun setGeoServiceFlag(isGeoStart: Boolean) {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ジオサービス起動設定 isGeoStart:$isGeoStart", null)
        // The setters for the geo, beacon and notice flags all follow one pattern: store the flag
        // in sdkState, then apply it at once with updateSDKState.
        mSdkController.mSdkContext.sdkState.geoStart = isGeoStart
        // SDK状態を更新する。
        mSdkController.updateSDKState(false)
    }

    /**
     * ビーコンサービスの起動フラグを保存し、SDK状態を更新する。
     * @param [isBeaconStart] ビーコンサービスの起動状態
     */
    fun setBeaconServiceFlag(isBeaconStart: Boolean) {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ビーコンサービス起動設定 isBeaconStart:$isBeaconStart", null)
        // Same store-then-refresh sequence as setGeoServiceFlag, for the beacon flag.
        mSdkController.mSdkContext.sdkState.beaconStart = isBeaconStart
        // SDK状態を更新する。
        mSdkController.updateSDKState(false)
    }

    /**
     * 通知サービスの起動フラグを保存し、SDK状態を更新する。
     * @param [isNoticeStart] 通知サービスの起動状態
     */
    fun setNoticeServiceFlag(isNoticeStart: Boolean) {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "通知サービス起動設定 isNoticeStart:$isNoticeStart", null)
        // Same store-then-refresh sequence as setGeoServiceFlag, for the notice flag.
        mSdkController.mSdkContext.sdkState.noticeStart = isNoticeStart
        // SDK状態を更新する。
        mSdkController.updateSDKState(false)
    }

    /**
     * geoServiceの状態がonかoffかのフラグを取得
     * @return フラグ geoFlag : true / false
     */
    fun getGeoServiceFlag(): Boolean {
        // The getters only read sdkState and log; unlike the setters, they trigger no state
        // update.
        val isGeoStart = mSdkController.mSdkContext.sdkState.geoStart
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ジオサービス起動取得 isGeoStart:$isGeoStart", null)
        return isGeoStart
    }

    /**
    beaconServiceの状態がonかoffかのフラグを取得
     * @return フラグ beaconFlag : true / false
     */
    fun getBeaconServiceFlag(): Boolean {
        val isBeaconStart = mSdkController.mSdkContext.sdkState.beaconStart
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ビーコンサービス起動取得 isBeaconStart:$isBeaconStart", null)
        return isBeaconStart
    }

    /**
     * noticeServiceの状態がonかoffかのフラグを取得
     * @return フラグ pushFlag : true / false
     */
    fun getNoticeServiceFlag(): Boolean {
        val isNoticeStart = mSdkController.mSdkContext.sdkState.noticeStart
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "通知サービス起動取得 isNoticeStart:$isNoticeStart", null)
        return isNoticeStart
    }

    /**
     * PPSDKの状態がonかoffかのフラグを取得
     * @return フラグ onOffFlag : true / false
     */
    fun getServiceFlag(): Boolean {
        // Reflects ppsdkStart, which serviceStart sets only after a 200 response and serviceStop
        // clears.
        val isPpsdkStart = mSdkController.mSdkContext.sdkState.ppsdkStart
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "PPSDKサービス起動取得 ppsdkStart:$isPpsdkStart", null)
        return isPpsdkStart
    }

    /**
     * Of the lifecycle callbacks, only onActivityStarted does any SDK work; the others only print
     * the activity class name.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        println("[ActivityLifecycleCallbacks][onActivityCreated] activity:${activity.javaClass.name}")
    }
    override fun onActivityStarted(activity: Activity) {
        println("[ActivityLifecycleCallbacks][onActivityStarted] activity:${activity.javaClass.name}")
        // Runs on each activity start, both when the app comes to the foreground and when it moves
        // between its own activities.
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "フォアグラウンドイベント(onActivityStarted) activity:${activity.javaClass.name}", null)
        // SDK状態を更新する。
        mSdkController.updateSDKState(false)
    }
    override fun onActivityResumed(activity: Activity) {
        println("[ActivityLifecycleCallbacks][onActivityResumed] activity:${activity.javaClass.name}")
    }
    override fun onActivityPaused(activity: Activity) {
        println("[ActivityLifecycleCallbacks][onActivityPaused] activity:${activity.javaClass.name}")
    }
    override fun onActivityStopped(activity: Activity) {
        println("[ActivityLifecycleCallbacks][onActivityStopped] activity:${activity.javaClass.name}")
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        println("[ActivityLifecycleCallbacks][onActivitySaveInstanceState] activity:${activity.javaClass.name}")
    }
    override fun onActivityDestroyed(activity: Activity) {
        println("[ActivityLifecycleCallbacks][onActivityDestroyed] activity:${activity.javaClass.name}")
    }

    /**
     * SDKで使用するパーミッションをユーザから取得する
     * 引数 表示するActivityを指定する
     */
    fun requestPermissionsIfNeeded(activity: Activity) {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 開始", null)
        // Runtime permissions exist only from Android 6 (M). On older versions nothing is
        // requested here and no state update is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                val sdkContext = mSdkController.mSdkContext

                // The list is filled in a set order: foreground location, then controller-supplied
                // library permissions, then background location. The order matters because
                // addRequestBackLocationPermission adds nothing when the list is already
                // non-empty.
                val permitList = ArrayList<String>()

                // 位置情報の権限
                if (sdkContext.preferences.getBoolean(
                        SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true)
                ) {
                    // Fine and coarse location are both requested only when fine location is denied.
                    if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                            mContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        )
                    ) {
                        permitList.add(Manifest.permission.ACCESS_FINE_LOCATION)
                        permitList.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                    }
                }

                // ライブラリからの権限リクエストを処理する。
                mSdkController.addLibraryPermissionsIfNeeded(permitList)

                // バックグラウンド位置情報の権限
                this.addRequestBackLocationPermission(permitList)


                // 権限ダイアログを表示する。
                if (permitList.size > 0) {
                    mSdkController.mSdkContext.debugLogger.generateDebugLog("debug",
                        "位置情報権限ダイアログ表示(リクエスト権限:$permitList)", null
                    )
                    // The result goes to the activity's own onRequestPermissionsResult, not to
                    // this manager. The host must pass it on to the method below.
                    ActivityCompat.requestPermissions(activity, permitList.toTypedArray(),
                        62301)
                }
                else {
                    mSdkController.updateSDKState(false)
                }
            } catch (e: Exception) {
                println("[PPSDKManager][requestPermission] 権限リクエストエラー: ${e.stackTrace}")
            }
        }
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "位置情報権限ダイアログ表示処理 終了", null)
    }
    /**
     * 権限結果の処理
     */
    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        println("[PPSDKManager][onRequestPermissionsResult] permissions count: ${permissions.count()}")
        println("[PPSDKManager][onRequestPermissionsResult] grantResults count: ${grantResults.count()}")

        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "権限結果処理 開始", null)

        // The arrays are copied into lists only so that the debug log prints readable contents.
        var permitStringList = ArrayList<String>()
        permissions.forEach { permit ->
            permitStringList.add(permit)
            println("[PPSDKManager][onRequestPermissionsResult] permit: $permit")
        }
        var grantResultList = ArrayList<Int>()
        grantResults.forEach { grant ->
            grantResultList.add(grant)
            println("[PPSDKManager][onRequestPermissionsResult] grant: $grant")
        }
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "権限ダイアログ結果(requestCode:$requestCode, permissions:$permitStringList, grantResult:${grantResultList}})", null)

        // 位置情報の権限が許可済みでバックグラウンドの位置情報が未許可の場合、別途リクエストする。
        val isBgLocationOption = mSdkController.mSdkContext.preferences.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true)
        println("[PPSDKManager][onRequestPermissionsResult] isBGLocationOption: $isBgLocationOption")
        // A second dialog is needed only when the option allows it, background location is denied
        // and fine location is granted. A coarse-only grant does not qualify. For example,
        // granting fine location in the first dialog with the option unset gives true.
        val needBackgroundLocation = isBgLocationOption
                && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                && PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION)
        println("[PPSDKManager][onRequestPermissionsResult] needBackgroundLocation: $needBackgroundLocation")
        // Matching only 62301 keeps this from looping: the answer to the 62303 background dialog
        // falls through to updateSDKState. The Q check applies because background location is a
        // separate permission only from Android 10.
        if (62301 == requestCode && needBackgroundLocation
            && Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
            val backgroundLocationPermitList = ArrayList<String>()
            backgroundLocationPermitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "位置情報権限ダイアログ表示(リクエスト権限:$backgroundLocationPermitList)", null)
            ActivityCompat.requestPermissions(activity, backgroundLocationPermitList.toTypedArray(), 62303)
            // Returning here defers the state refresh until the background-location answer comes
            // back under 62303.
            return
        }

        // Reached for every other request code as well, including codes this manager never used,
        // so any forwarded result refreshes state.
        mSdkController.updateSDKState(false)

        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "権限結果処理 終了", null)

    }

    /**
     * 全体のユーザーセグメントデータを取得する。
     * HashMap型で値を返す。
     */
    fun getUserSegmentHash(): HashMap<String, String> {
        // Returns the map provided by userData as it is; this method adds no filtering.
        val userSegmentAll = mSdkController.mSdkContext.userData.userSegmentAll
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザーデータハッシュ取得 UserSegmentHash:$userSegmentAll", null)
        return userSegmentAll
    }

    /**
     * 指定したキーのユーザセグメントを取得する。
     * [key]: キー
     * 戻り値: 指定したキーに紐づく値
     */
    fun getUserSegmentWithKey(key: String): String ?
    {
        // May return null; the case in which it does is decided inside userData.
        val userSegment = mSdkController.mSdkContext.userData.getUserSegment(key)
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメント指定キー取得 key:$key, segment:$userSegment", null)
        return userSegment
    }

    /**
     * The key must be ASCII alphanumeric and at most 9 characters; a non-null value must meet the
     * same rule, and a null value skips validation. For example, key "age" with "30s" is stored,
     * while "user_id" (underscore) or the 10-character value "abcdefghij" returns false and stores
     * nothing.
     */
    fun setUserSegmentWithKey(key: String, value: String ?): Boolean
    {
        // The old value is logged before validation, so rejected calls still leave a "before"
        // entry in the log.
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメント設定 設定前 key:$key, oldValue:${mSdkController.mSdkContext.userData.getUserSegment(key)}", null)

        //checkCondition
        when {
            !validationCheck(key, 9) -> {
                mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメント設定 key validation error", null)
                return false
            }
            value != null && !validationCheck(value, 9) -> {
                mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメント設定 value validation error", null)
                return false
            }
        }

        mSdkController.mSdkContext.userData.setUserSegment(key, value)
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメント設定 設定後 key:$key, newValue:${mSdkController.mSdkContext.userData.getUserSegment(key)}", null)
        return true
    }

    /**
     * 既存の設定済みユーザーセグメントを全てクリアする。
     * 戻り値: なし
     */
    fun clearUserSegment()
    {
        // Clearing is delegated entirely to userData; there is no validation or return value.
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ユーザセグメントクリア", null)
        mSdkController.mSdkContext.userData.clearUserSegmentAll()
    }

    /**
     * DeviceTokenを取得する。
     * 戻り値: DeviceToken
     */
    fun getDeviceToken(): String ?
    {
        val deviceToken = mSdkController.mSdkContext.userData.deviceToken
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "デバイストークン取得 deviceToken:$deviceToken", null)
        return deviceToken
    }

    /**
     * ログ連携IDを取得する。
     * 戻り値1: ログ連携ID
     */
    fun getLogLinkId(): String ?
    {
        val logLinkId = mSdkController.mSdkContext.userData.logLinkId
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ログ連携ID取得 logLinkId:$logLinkId", null)
        return logLinkId
    }    

    /**
     * ログ連携ID をセットします。未設定の場合はnull（文字列nullではありません）を設定してください。<br>
     * 引数1: ログ連携ID<br>
     * 戻り値1: ログ連携ID設定成功<br>
     *
     * 0-1. バリデーション<br>
     * 　①最大文字数(160)
     */
    fun setLogLinkId(logLinkId: String ?): Boolean
    {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ログ連携ID設定 設定前 oldValue:${mSdkController.mSdkContext.userData.logLinkId}", null)

        //checkCondition
        run {
            // Only length is checked, so any characters are accepted up to 160. A 161-character ID
            // returns false, leaves the stored value unchanged and writes no "after" log. Null
            // passes and is stored as null.
            if (logLinkId != null && logLinkId.length > 160) {
                return false
            }
        }

        mSdkController.mSdkContext.userData.logLinkId = logLinkId
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "ログ連携ID設定 設定後 newValue:${mSdkController.mSdkContext.userData.logLinkId}", null)
        return true
    }  

    /**
     * 配信会員ID をセットします。<br>
     * 引数1: 配信会員ID<br>
     * 戻り値1: 配信会員ID設定成功<br>
     *<br>
     * 0-1. バリデーション<br>
     *　①半角英数字チェック, 最大文字数(128)<br>
     */
    fun setPushMemberId(pushMemberId: String ?): Boolean
    {
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "配信会員ID設定 設定前 oldValue:${mSdkController.mSdkContext.userData.pushMemberId}", null)

        //checkCondition
        run {
            // Unlike the log link ID, this requires ASCII alphanumerics as well as the
            // 128-character limit. For example, "member-01" fails on the hyphen; null skips the
            // check and is stored.
            if (pushMemberId != null && !validationCheck(pushMemberId, 128)) {
                return false
            }
        }

        mSdkController.mSdkContext.userData.pushMemberId = pushMemberId
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "配信会員ID設定 設定後 newValue:${mSdkController.mSdkContext.userData.pushMemberId}", null)
        return true
    }

    /**
     * 配信会員IDを取得する。<br>
     * 戻り値: 配信会員ID
     */
    fun getPushMemberId(): String ?
    {
        val pushMemberId = mSdkController.mSdkContext.userData.pushMemberId
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "配信会員ID取得 pushMemberId:$pushMemberId", null)
        return pushMemberId
    }

    /**
     * UUIDを取得する。<br>
     * 戻り値: PP端末ID(UUID)を返す。
     */
    fun getPPUUID(): String ?
    {
        // Read straight from deviceInfo; this manager neither generates nor stores it.
        val uuid = mSdkController.mSdkContext.deviceInfo.uuid
        mSdkController.mSdkContext.debugLogger.generateDebugLog("debug", "UUID取得 uuid:$uuid", null)
        return uuid
    }

    /**
     * Adds background location to the list only when it can be the sole request in the dialog.
     * Otherwise it leaves the list unchanged and relies on the follow-up in
     * onRequestPermissionsResult.
     */
    private fun addRequestBackLocationPermission(permitList: ArrayList<String>) {
        try {
            // Q 以上を判定 Android 10 が バージョン 29
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return
            } else {
                // Needed for targetSdkVersion. A lookup failure throws, and the catch below turns
                // it into a print with no addition.
                val appInfo = this.mContext.packageManager.getApplicationInfo(
                    this.mContext.packageName, 0)

                // Android 11以降かつtargetSdkが30以上で、位置情報の権限が未許可の場合は終了
                if (Build.VERSION_CODES.R <= Build.VERSION.SDK_INT &&
                    PackageManager.PERMISSION_DENIED ==
                    ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    PackageManager.PERMISSION_DENIED ==
                    ContextCompat.checkSelfPermission(this.mContext, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    Build.VERSION_CODES.R <= appInfo.targetSdkVersion
                ) {
                    return
                }
            }
            // パーミッションリクエスト配列が空でない場合（他のパーミッションをリクエスト中）は終了
            if (permitList.count() != 0) {
                println("[PPSDKManager][addRequestBackLocationPermission] 権限リクエストリスト: ${permitList}")
                return
            }

            // オプションが有効でバックグラウンドの位置情報が未許可の場合、権限を要求する
            val isBGLocationOption = mSdkController.mSdkContext.preferences.getBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, true)
            println("[PPSDKManager][addRequestBackLocationPermission] isBGLocationOption : $isBGLocationOption")

            // If the background-location option was never saved, the default of true means it is
            // requested.
            if (isBGLocationOption && PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(
                    this.mContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )) {
                permitList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            println("[PPSDKManager][addRequestBackLocationPermission] permitList : $permitList")

        } catch (e: Exception) {
            println("[PPSDKManager][addRequestBackLocationPermission] バックグラウンド権限リクエストエラー: ${e.stackTrace}")
        }
    }

    /**
     * The anchored pattern admits only ASCII letters and digits, so full-width or Japanese
     * characters fail before the length test. For example, "abc123" with limit 9 gives true, and
     * "abcdefghij" with limit 9 gives false.
     */
    private fun validationCheck(checkString: String, stringLength: Int): Boolean {
        val pattern = "^[0-9A-Za-z]*\$"
        val regex = Regex(pattern)
        val isAlphaNumeric = regex.matches(checkString)

        if (!isAlphaNumeric) {
            println("$checkString can only use alphanumeric character.")
            return false
        }
        return checkString.length <= stringLength
    }

    // ------------------------------------------------------------------------
    // SDKパーミッション関連
    // ------------------------------------------------------------------------
    private fun isRequestSDKPermission(): Boolean {
        // Returns true when any of location, bluetooth or push is enabled or unset. After a null
        // option all keys are removed, so the result is true. The background-location flag does
        // not count.
        return mSdkController.mSdkContext.preferences.getBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, true)
            || mSdkController.mSdkContext.preferences.getBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, true)
            || mSdkController.mSdkContext.preferences.getBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, true)
    }

    /**
     * Each call rebuilds the stored options from scratch: keys in the map are written, absent keys
     * are removed, and a null map removes all four. Removed keys fall back to the default of true
     * when read.
     */
    private fun saveSdkOption(option: HashMap<String, String>?) {
        println("[PPSDKManager][saveSdkOption] オプション: $option")
        if (null == option) {
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
            return
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)) {
            // toBoolean gives true only for "true" in any letter case, so values such as "yes" or
            // "1" are stored as false.
            mSdkController.mSdkContext.preferences
                .putBoolean(SDK_START_OPTION_REQUEST_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)) {
            mSdkController.mSdkContext.preferences
                .putBoolean(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT, option[SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_BACKGROUND_LOCATION_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)) {
            mSdkController.mSdkContext.preferences
                .putBoolean(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT, option[SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_BLUETOOTH_PERMIT)
        }
        if (option.containsKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)) {
            mSdkController.mSdkContext.preferences
                .putBoolean(SDK_START_OPTION_REQUEST_PUSH_PERMIT, option[SDK_START_OPTION_REQUEST_PUSH_PERMIT]!!.toBoolean())
        } else {
            mSdkController.mSdkContext.preferences.removeKey(SDK_START_OPTION_REQUEST_PUSH_PERMIT)
        }

    }

    // ------------------------------------------------------------------------
    // ユーザー情報開示系
    // ------------------------------------------------------------------------
    /**
     * ユーザー情報開示ビューを表示する。<br>
     *
     * [activity] : activityのcontext
     * [type] : ユーザー情報開示ビューの表示タイプ
     * [option] : オプション情報
     * [callback] : メイン画面に戻った際の処理を記述する
     */
    fun showUserInformationDisclosure(activity: Activity, type: PP3CUserInformationDisclosureType, option: HashMap<String, String>, callback: () -> Unit) {
        // Every exception in this method is swallowed. The caller's callback may already have been
        // stored in the holder but then never be used.
        try {
            println("[PP3CUserInformationDisclosureManager][showUserInformationDisclosureView] activity : $activity")
            println("[PP3CUserInformationDisclosureManager][showUserInformationDisclosureView] type : $type")
            println("[PP3CUserInformationDisclosureManager][showUserInformationDisclosureView] option : $option")
            println("[PP3CUserInformationDisclosureManager][showUserInformationDisclosureView] callback : $callback")

            // コールバック格納
            UserInformationDisclosureCallbackHolder.callback = callback
            // The holder set just above is shared, so each call replaces the callback stored by
            // the previous one.
            val context = activity.applicationContext
            // The model gets the application context, the display type and a fresh
            // NetworkRequestHelper, and it supplies both the HTML path and showView.
            val model = UserInformationDisclosureModel(
                context,
                type,
                NetworkRequestHelper()
            )
            val userInfoDisclosureCallback: ((UserInformationDisclosureEntity) -> Unit)
            when (type) {
                // The WebView type launches its own activity with the model's HTML path in the
                // intent extras and returns, so showView is not used.
                PP3CUserInformationDisclosureType.WebView -> {
                    // WebViewアクティビティ起動
                    val htmlUrlPath = model.htmlUrlPath
                    val intent = Intent(activity, PP3CUserInformationDisclosureWebViewActivity::class.java)
                            .apply {
                                putExtra("INTENT_KEY_HTML_URL_PATH", htmlUrlPath)
                            }
                    return activity.startActivity(intent)
                }
                // ダイアログまたは画面下半分のViewで表示する。
                PP3CUserInformationDisclosureType.Dialog -> userInfoDisclosureCallback = DialogDisclosureCallback(activity)
                // Each remaining branch either assigns the callback or returns, which guarantees
                // it is assigned before showView. Any other type shows nothing.
                PP3CUserInformationDisclosureType.LowerHalfView -> userInfoDisclosureCallback = LowerHalfDisclosureCallback(activity)
                else -> return
            }
            // Dialog and LowerHalfView reach this point; the model decides how the chosen
            // callback's view is shown.
            model.showView(userInfoDisclosureCallback)
        } catch (e: Exception) {
            // 例外は無視する。
        }
    }

    // ------------------------------------------------------------------------
    // 位置判定系
    // ------------------------------------------------------------------------
    /**
     * 位置更新＆チェックインAPIを実行する。<br>
     *
     * [activity] : activityのcontext
     * [option] : オプション情報（例: CHECKIN_OPTION_LOCATION_ACCURACY_MODE）
     * [callback] : コールバック (code: String, message: String, PPCheckInResult)
     */
    fun updateLocationAndCheckIn(activity: Activity, option: HashMap<String, String>?, callback: (code: String, message: String, checkInResult: PPCheckInResult) -> Unit) {
        // Passes the activity, option map and callback unchanged to the location check-in
        // component; this method does no ppsdkStart check or validation of its own.
        mSdkController.mSdkContext.locationCheckIn.updateLocationAndCheckIn(activity, option, callback)
    }
}
