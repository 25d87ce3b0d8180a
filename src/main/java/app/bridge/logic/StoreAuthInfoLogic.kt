/*
 * Saves login credentials sent from Flutter by reading userId, password and mailConfirmed, storing
 * each through Setting and then calling saveLoginInfo. The result is marked successful only after
 * all the saves. Null parameters, an empty user ID or password, or any thrown exception return the
 * unmarked result object.
 */
package app.bridge.logic

import android.content.Context
import android.util.Log
import com.talvitia.sushipass.util.Setting
import app.bridge.base.BaseLogic
import app.bridge.base.JsonLogic
import org.json.JSONObject

/**
 * ユーザー情報を永続化する
 *
 */
class StoreAuthInfoLogic : BaseLogic(), JsonLogic {

    companion object {
        val TAG = "StoreAuthInfoLogic"
    }

    @Override
    override fun execute(ctx: Context, params: JSONObject?): JSONObject {

        val resp = createResultObject()

        try {

            if(params == null) {
                Log.e(TAG, "no parameters exists, " + TAG + "...");
                return resp
            }

            val usr = if (params.has("userId")) params.getString("userId") else ""
            val pwd = if (params.has("password")) params.getString("password") else ""
            // mailConfirmed defaults to false when the key is absent. org.json's getBoolean also
            // accepts the strings "true" and "false".
            val confirmed = if (params.has("mailConfirmed")) params.getBoolean("mailConfirmed") else false

            // Both values must be non-empty. For example, userId "a" with no password is rejected
            // and nothing is saved.
            if (!(pwd.length > 0 && usr.length > 0)) {
                Log.e(TAG, "@@@ no parameter founds usr or pwd, " + TAG + "...");
                return resp
            }

            Log.i(TAG, "@@@ ログインユーザーID保存, "+TAG+"...")

            // The saves happen in this order. If a later one throws, the earlier values stay
            // stored and the response remains unmarked.
            Setting.saveUserId(ctx, usr)
            Setting.savePassword(ctx, pwd)
            Setting.saveMailConfirmed(ctx, confirmed)

            Setting.saveLoginInfo(ctx)
            finishSuccess(resp)
        } catch (t: Throwable) {
            Log.e(TAG, "error occured,", t)
        }
        return resp
    }
}
