/*
 * Saves and returns the read ID list of each notice type. For every type, a list passed in params
 * under readIdList.<type> is saved first. The stored list is then read back into the result under
 * the same key, so the result holds all types whether or not they were sent.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import domain.NoticeType
import org.json.JSONArray
import org.json.JSONObject

/**
 * お知らせの既読ID管理：種類毎の既読IDリスト（readIdList.<種類>、JSON配列の文字列）を保存し、保存済みのリストを返す
 * <p>
 * ロジック引数の例<br>
 * <code>
 * {"readIdList.announcement":"[\"12\",\"15\"]"}
 * </code>
 * </p>
 */
class ManageNewsIdsLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val TAG = "ManageNewsIdsLogic"
        private const val READ_ID_LIST_KEY = "readIdList."
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        try {
            for (type in NoticeType.values()) {
                val key = READ_ID_LIST_KEY + type.getKey()
                // Types absent from params keep their stored list, so null params only reads.
                if (params != null && params.has(key)) {
                    // 保存前にJSON配列であることを確認する
                    Setting.saveReadIdList(ctx, type.getKey(), JSONArray(params.getString(key)).toString())
                }
                result.put(key, Setting.loadReadIdList(ctx, type.getKey()))
            }
            return finishSuccess(result)
        } catch (e: Throwable) {
            Log.e(TAG, "error occured,", e)
            result.put("exception", e.toString())
            return finishError(result)
        }
    }
}
