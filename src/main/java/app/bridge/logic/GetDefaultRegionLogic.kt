/*
 * Returns the region to preselect for region search: the stored selection, or the default when
 * nothing is stored.
 */
package app.bridge.logic

import android.content.Context
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import com.talvitia.sushipass.util.Setting
import org.json.JSONObject

/**
 * 地域検索初期設定：保存済みの選択地域、無ければ既定の地域
 */
class GetDefaultRegionLogic : BaseLogic(), JsonLogic {

    companion object {
        private const val DEFAULT_REGION = "hk"
    }

    override fun execute(ctx: Context, params: JSONObject?): JSONObject {
        val result = createResultObject()
        val selected = Setting.loadSelectedArea(ctx)
        // An empty stored value counts as no selection, so "" gives "hk".
        result.put("defaultRegion", if (selected.isEmpty()) DEFAULT_REGION else selected)
        return finishSuccess(result)
    }
}
