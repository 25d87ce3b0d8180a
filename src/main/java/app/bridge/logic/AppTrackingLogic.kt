/*
 * Takes a JSON tracking payload, reads class_name and event_type, and hands the event to one
 * routine per tracking target whose key is present in the payload. Each routine reads its own
 * nested JSON object under that target key, builds a name and parameters from it and from the
 * top-level payload, and then branches on EventType. The routines run in a fixed order (Firebase,
 * Repro, AppsFlyer). Each one catches its own Throwable, so a failure in one target does not stop
 * the targets after it.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import app.common.FirebaseLogger
import app.tracking.EventType
import app.tracking.ReproTracker
import app.tracking.TrackingTarget
import org.json.JSONObject

class AppTrackingLogic : BaseLogic(), JsonLogic {

    companion object {

        private const val TAG = "AppTrackingLogic"

        private const val VIEW_NAME_KEY = "view_name"
        private const val CLASS_NAME_KEY = "class_name"
        private const val EVENT_TYPE_KEY = "event_type"
        private const val BTN_NAME_KEY = "btn_name"
        private const val EVENT_NAME_KEY = "event_name"
        private const val KEYWORD_KEY = "keyword"
        private const val PARAMS_KEY = "params"
        private const val URL_KEY = "url"
    }

    /**
     * Returns the object from createResultObject, marked by finishSuccess only after all three
     * target checks have run. A null payload returns the unmarked result. A missing class_name or
     * event_type makes get throw a JSONException, which is caught below, so the result also comes
     * back unmarked.
     */
    override fun execute(ctx: Context, paramSrc: JSONObject?): JSONObject {
        val result = createResultObject()

        try {
            if (paramSrc == null) {
                Log.e(TAG, "no parameters exists, $TAG...")
                return result
            }

            Log.d(TAG, "@@@ ++++++++++++++")
            Log.d(TAG, "@@@ ++++++++++++++")
            Log.d(TAG, "@@@ trackingdata:$paramSrc")
            Log.d(TAG, "@@@ ++++++++++++++")
            Log.d(TAG, "@@@ ++++++++++++++")

            val className = paramSrc.get(CLASS_NAME_KEY).toString()
            val eventTypeString = paramSrc.get(EVENT_TYPE_KEY).toString()

            // event_name is optional and defaults to "". Only the complete branches of the
            // Firebase and Repro routines read this value.
            var eventName = ""
            if (paramSrc.has(EVENT_NAME_KEY)) {
                eventName = paramSrc.get(EVENT_NAME_KEY).toString()
            }

            val eventType = EventType.fromString(eventTypeString = eventTypeString)

            // The targets are independent checks, not alternatives. A payload that carries both
            // the Firebase and the Repro keys is sent to both.
            if (paramSrc.has(TrackingTarget.TrackingByFireBase.key)) {
                trackFirebase(ctx, eventType, eventName, className, paramSrc)
            }

            if (paramSrc.has(TrackingTarget.TrackingByRepro.key)) {
                trackRepro(ctx, eventType, eventName, className, paramSrc)
            }

            if (paramSrc.has(TrackingTarget.TrackingByAppFlyer.key)) {
                trackAppsFlyer(ctx, eventType, paramSrc)
            }

            finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
        }

        return result
    }

    /**
     * The cast throws ClassCastException when the AppFlyer key holds a non-object, and that is
     * caught at the end of this method. view_name is read from the nested object first and falls
     * back to the top-level payload only when the nested value is absent or "". Example:
     * {"view_name":"top", <AppFlyer key>:{"btn_name":"b"}} yields viewName "top".
     */
    fun trackAppsFlyer(ctx: Context, eventType: EventType, eventParams: JSONObject) {
        try {

            val afParam = eventParams.get(TrackingTarget.TrackingByAppFlyer.key) as JSONObject

            var viewName = ""
            if (afParam.has(VIEW_NAME_KEY)) {
                viewName = afParam.getString(VIEW_NAME_KEY)
            }

            if (viewName == "" && eventParams.has(VIEW_NAME_KEY)) {
                viewName = eventParams.getString(VIEW_NAME_KEY)
            }

            // Nested values are stored as they are. The top-level values that follow are stored as
            // strings, and put replaces existing entries, so a top-level key overrides a nested
            // one. Example: nested {"id":1} and top-level {"id":2} leave "id" mapped to "2".
            var commonParams = mutableMapOf<String, Any>()

            for (key in afParam.keys()) {
                if (key == VIEW_NAME_KEY || key == VIEW_NAME_KEY || key == CLASS_NAME_KEY || key == EVENT_NAME_KEY || key == BTN_NAME_KEY || key == CLASS_NAME_KEY || key == EVENT_TYPE_KEY) {
                    if (key == CLASS_NAME_KEY) {
                        afParam.get(key).toString()
                    }
                    continue
                }

                val obj = afParam.get(key)
                commonParams.put(key, obj)
            }

            for (key in eventParams.keys()) {
                // The target keys are skipped here as well, so the nested per-target objects do
                // not end up in commonParams.
                if (key == VIEW_NAME_KEY || key == VIEW_NAME_KEY || key == CLASS_NAME_KEY || key == EVENT_NAME_KEY || key == BTN_NAME_KEY || key == CLASS_NAME_KEY || key == EVENT_TYPE_KEY
                        || key == TrackingTarget.TrackingByAppFlyer.key || key == TrackingTarget.TrackingByFireBase.key || key == TrackingTarget.TrackingByRepro.key || key == TrackingTarget.TrackingByAll.key) {
                    if (key == CLASS_NAME_KEY) {
                        eventParams.get(key).toString()
                    }
                    continue
                }

                val v = eventParams.get(key).toString()
                commonParams.put(key, v)
            }

            // For tap, btn_name must be in the nested object. For complete, event_name must be at
            // the top level. getString throws when either is missing, and the catch below absorbs
            // it.
            when (eventType) {
                // 一覧系画面に遷移
                EventType.onload -> {
                    // 遷移先画面名
                    viewName.toString()
                }

                EventType.tap -> {
                    // btnName が名前となる
                    val evName = afParam.getString("btn_name")

                    /*** 各バナー別の情報 ***/
                    val opts = mutableMapOf<String, Any>()

                    // paramsオブジェクトの処理
                    if (eventParams.has("params")) {
                        // The cast requires params to be a JSON object. Each value is stringified
                        // into opts.
                        val params = eventParams.get("params") as JSONObject
                        val itKey = params.keys()
                        while (itKey.hasNext()) {
                            val key = itKey.next()

                            opts.put(key, params.get(key).toString())
                        }
                    }

                    // TODO Tappで共通で遷移させたい値があればここで追加する

                }

                EventType.complete -> {
                    // イベント名が名前となる
                    val evName = eventParams.getString("event_name")

                    // TODO  キーワードを使って遷移先の一覧を表示する場合などで利用する
                }

                else -> {
                    // 何もしない
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "error occured", e)
        }
    }

    /**
     * Makes one FirebaseLogger.logEvent call. A tap logs ("UX", btn_name from the nested object).
     * A complete logs ("UX", eventName), which is "" when event_name was absent. Every other type,
     * including onload and search, logs the nested view_name as both arguments, and getString
     * throws if view_name is missing.
     */
    fun trackFirebase(ctx: Context, eventType: EventType, eventName: String, className: String, eventParams: JSONObject) {
        try {
            val firebaseParams = eventParams.get(TrackingTarget.TrackingByFireBase.key) as JSONObject
            Log.d(TAG, "@@@ tracking FirebaseAntaritics start:$firebaseParams")

            if (eventType == EventType.tap) {
                val btnName = firebaseParams.getString("btn_name")
                FirebaseLogger.getInstance().logEvent("UX", btnName)
            } else if (eventType == EventType.complete) {
                FirebaseLogger.getInstance().logEvent("UX", eventName)
            } else {
                val viewName = firebaseParams.getString("view_name")
                FirebaseLogger.getInstance().logEvent(viewName, viewName)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "error occured", e)
        }
    }

    /**
     * viewName comes only from the nested object, with no top-level fallback, and stays "" when
     * absent. params holds every nested entry except view_name, with values unconverted. Example:
     * nested {"view_name":"home","shop":"3"} gives viewName "home" and params {"shop":"3"}.
     */
    fun trackRepro(ctx: Context, eventType: EventType, eventName: String, className: String, eventParams: JSONObject) {
        try {
            val reproParam = eventParams.get(TrackingTarget.TrackingByRepro.key) as JSONObject

            var viewName = ""
            if (reproParam.has(VIEW_NAME_KEY)) {
                viewName = reproParam.getString(VIEW_NAME_KEY)
            }

            var params = mutableMapOf<String, Any>()

            for (key in reproParam.keys()) {
                if (key == VIEW_NAME_KEY) {
                    continue
                }
                val v = reproParam.get(key)
                params.put(key, v)
            }

            Log.d(TAG, "@@@ tracking Repro start:$eventParams")

            when (eventType) {
                EventType.onload -> {
                    ReproTracker.trackShowEvent(viewName, className, params)
                }

                // A tap sends the top-level params object, stringified into opts, rather than the
                // nested params map. It requires btn_name in the nested object.
                EventType.tap -> {
                    // btnName が名前となる
                    val evName = reproParam.getString("btn_name")

                    /*** 各バナー別の情報 ***/
                    val opts = mutableMapOf<String, Any>()

                    // paramsオブジェクトの処理
                    if (eventParams.has("params")) {
                        // This local params shadows the outer map inside this block only.
                        val params = eventParams.get("params") as JSONObject
                        val itKey = params.keys()
                        while (itKey.hasNext()) {
                            val key = itKey.next()
                            opts.put(key, params.get(key).toString())
                        }
                    }

                    // イベント送信
                    ReproTracker.trackTapEvent(
                            viewName = viewName,
                            className = className,
                            tapBtn = evName,
                            obj = opts
                    )
                }

                EventType.complete -> {
                    // イベント名が名前となる
                    // イベント送信
                    ReproTracker.trackCompletedEvent(
                            viewName = viewName,
                            className = className,
                            eventName = eventName,
                            obj = params
                    )
                }

                // A search requires a top-level keyword. It always sends "" as pageUrl, and the
                // nested params map is passed as obj.
                EventType.search -> {
                    val url = ""

                    // キーワード
                    val keyword = eventParams.getString("keyword")

                    ReproTracker.trackWebSearchEvent(
                            viewName = viewName,
                            className = className,
                            pageUrl = url,
                            keyword = keyword,
                            obj = params
                    )
                }

                else -> {
                    // 何もしない
                }
            }

        } catch (e: Throwable) {
            Log.e(TAG, "error occured", e)
        }
    }
}
