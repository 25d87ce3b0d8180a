/*
 * Performs app startup for the Flutter side and answers the channel once with a JSON snapshot of
 * stored settings, permissions, build data and launch context. The synchronous part clears
 * notifications and fills in the guid, permission flags and version data. A main-thread coroutine
 * then reads saved user and CRM values and picks up any server push or deep link that launched the
 * activity. It finishes with the startup side effects: clearing first-run, marking the app
 * started, starting beacon monitoring, initialising SFMC and flagging the application as
 * initialized. Without an activity, only an error is sent.
 */
package app.bridge.logic

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import jp.co.quarotia.QuarotiaFlutterApplication
import jp.co.quarotia.push.PushReceiver
import com.talvitia.sushipass.util.Setting
import app.bridge.base.AsyncLogic
import app.bridge.base.BaseLogic
import domain.AuthStatusManager
import domain.NoticeType
import org.json.JSONObject
import app.tracking.ReproTracker
import app.tracking.SfmcTracker
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * アプリケーション初期化.
 */
class StartAppLogic : BaseLogic(), AsyncLogic {

    companion object {
        val TAG = "StartAppLogic"
    }

    @Override
    override fun execute(ctx: Context, params: JSONObject?, handler: MethodChannel.Result) {

        val resp = createResultObject()                 // 解説：レスポンスデータ
        val activity = findActivity(ctx)         // 解説：Activity

        // 解説：通知を全て消す。
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()

        if (activity != null) {
            // 解説：activityがNULLでなければ、初期化処理を行う
            resp.put("guid", Setting.loadGuid(activity.applicationContext))
            resp.put("hasLocationAuth", AuthStatusManager.getInstance().isLocationAuthorized())
            resp.put("hasReceiveSrvPushAuth", PushAuthChecker.getPushPermissionStatus(ctx))
            resp.put("flavor", "hk_prd")
            resp.put("version", "3.1.8")
            resp.put("defaultRegion", "hk")

            resp.put("countryCode", "852")

            // 解説：VersionCodeをレスポンスにセット
            val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode is available only from API 28 (P), so on older devices the int
            // versionCode is used. The value is therefore a long on newer devices and an int on
            // older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                resp.put("versionCode", pInfo.longVersionCode)
            } else {
                resp.put("versionCode", pInfo.versionCode)
            }

            Log.d(TAG, "@@@ pInfo.productFlavors:" + pInfo)

            // 解説：初期化処理(Coroutine)
            GlobalScope.launch(Dispatchers.Main) {
                // Everything from here on runs after execute has returned. The single
                // handler.success call sits at the end of this block, so Flutter waits until every
                // step below completes.
                resp.put("isInitialized", true)
                // Starts empty and is replaced further down only when a non-empty customer ID is
                // saved.
                resp.put("customerId", "")
                resp.put("lang", Setting.loadLanguage(activity.applicationContext))
                resp.put("local", Setting.loadLocale(activity.applicationContext))

                // The result is built from the last received push but is only logged; it is never
                // put into the response.
                val json = QuarotiaFlutterApplication.getStartJson(
                    ctx,
                    PushReceiver.getLastReceivedPush()
                )
                Log.d(TAG, "@@@ json debug " + json)

                // 解説：ユーザー情報をセット
                resp.put(
                    "adults",
                    Setting.loadNumberAdultsSaved(activity.applicationContext).toInt()
                ) // 大人の人数
                resp.put(
                    "children",
                    Setting.loadNumberChildrenSaved(activity.applicationContext).toInt()
                ) // 子供の人数

                // 解説：GoogleFCMのデバイストークンIDをセット
                resp.put("gcmregid", Setting.loadGCMRegId(activity.applicationContext) ?: "")

                // 解説：CRMのユーザー情報をセット
                val crmId = Setting.loadCustomerId(activity.applicationContext) ?: ""
                // crmId falls back to "" when nothing is saved. The trackers below are therefore
                // set up only when the mail is confirmed and the ID is non-empty.
                resp.put("crmId", crmId)
                val mailConfirmed = Setting.loadMailConfirmed(activity.applicationContext)
                resp.put("mailConfirmed", mailConfirmed)
                if (mailConfirmed && crmId.isNotEmpty()) {
                    ReproTracker.setUserId(crmId)    // repro計測にユーザ登録
                    SfmcTracker.setCustomerId(crmId)  // SFMCでトラッキング開始
                }

                // Written here with an empty-string fallback. The blocks further down put the
                // stored value again, but only when it is non-empty.
                resp.put("userId", Setting.loadUserId(activity.applicationContext) ?: "")
                resp.put(
                    "password",
                    Setting.loadPassword(activity.applicationContext) ?: ""
                )
                resp.put("isFirstRun", Setting.isFirstRun(activity.applicationContext))

                resp.put(
                    "isReInsAnnDlg",
                    Setting.isAnnounceReIns(activity.applicationContext)
                ) // 再インストールお知らせタイミング判定
                resp.put(
                    "loginWhenOnce",
                    Setting.loadLoginWhenOnce(activity.applicationContext)
                ) // 過去ログインしたことあるかどうか
                resp.put(
                    "isReviewAsked",
                    Setting.isReviewAsked(ctx)
                ) // reviewのダイアログ起動したことあるかどうか

                resp.put("reservedCnt", Setting.loadNumberTicketsCreated(ctx).toInt())
                // lastUpdatePopupVersion（アップデートチェック）
                resp.put(
                    "lastUpdatePopupVersion",
                    Setting.loadLastUpdatePopupVersion(ctx)
                )
                resp.put("policyAgreeDate", Setting.loadPolicyAgreeDate(ctx))

                resp.put("selectedArea", Setting.loadSelectedArea(ctx))

                // 解説.パラメータ取得(サーバーPUSH通知の起動通知か)
                val serverPushJson = activity.extractServerPushPayload()
                if (serverPushJson != null) {
                    Log.d(TAG, "@@@ サーバーPUSH通知起動検知")
                    // The server push payload is sent as its string form, while the deep link
                    // below is put as returned, without conversion.
                    resp.put("server_push_message", serverPushJson.toString())
                } else {
                    Log.d(TAG, "@@@ サーバーPUSH通知起動ではない")
                }

                // 解説.パラメータ取得（deeplinkの起動通知か）
                val deeplinkJson = activity.extractDeepLink()
                if (deeplinkJson != null) {
                    Log.d(TAG, "@@@ DEEPLINK起動検知")
                    resp.put("deeplink_params", deeplinkJson)
                } else {
                    Log.d(TAG, "@@@ DEEPLINK起動ではない")
                }

                // 解説.CRMユーザー情報をセット
                val pref = activity.applicationContext
                //保存済みのIDが存在した場合は置き換え.
                val cid = Setting.loadCustomerId(pref)
                if (cid != null) {
                    if (cid.isNotEmpty()) {
                        resp.put("customerId", cid)
                    }
                }

                //保存済みのIDが存在した場合は置き換え.
                val uid = Setting.loadUserId(pref)
                if (uid != null) {
                    if (uid.isNotEmpty()) {
                        resp.put("userId", uid)
                    }
                }
                // Only the password read is guarded here. If it throws, the error is logged and
                // the "password" value written earlier stays in the response.
                try {
                    val pwd = Setting.loadPassword(pref)
                    if (pwd != null) {
                        if (pwd.isNotEmpty()) {
                            resp.put("password", pwd)
                        }
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "error occured,", t)
                }

                //これ以降の起動はFirstランじゃない
                Setting.setFirstRun(ctx, "false")

                // 解説.「App起動済」フラグを更新
                QuarotiaFlutterApplication.markStarted(ctx)

                // 解説.iBeacon検出の開始
                activity.startBeaconMonitoring()

                // SFMCの初期化
                SfmcTracker.initSfmc(activity.application)

                // If no Flutter application is found, setAppInitialized is skipped but the
                // response is still sent.
                val app = findFlutterApplication(ctx)

                (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll() // 解説.表示中のPUSH通知を消す
                if (app != null) {
                    // 解説.アプリケーションのパラメータ：アプリ初期化.全処理の完了
                    app.setAppInitialized(true)
                    Log.d(TAG, ">>> アプリケーション初期化処理完了")
                }

                // The result is marked successful before it is serialised, and the handler
                // receives it as a string.
                finishSuccess(resp);
                Log.d(TAG, "@@@ completed StartApp");
                handler.success(resp.toString());
            }

        } else {
            // 解説.もしもActivityポインタが無い場合は、初期化処理を進めるべからず。
            resp.put("guid", "")
            resp.put("customerId", "")
            resp.put("userId", "")
            resp.put("password", "")
            resp.put("isFirstRun", "")
            resp.put("lang", "")
            resp.put("local", "")
            resp.put("readIdList." + NoticeType.Announcement.getKey(), "[]")
            resp.put("readIdList." + NoticeType.Campaign.getKey(), "[]")

            // The channel is answered with only this message, and the coroutine never starts. None
            // of the startup side effects or the first-run reset happen on this path.
            sendError("App初期化時Activity取得不可", handler)
        }
    }
}
