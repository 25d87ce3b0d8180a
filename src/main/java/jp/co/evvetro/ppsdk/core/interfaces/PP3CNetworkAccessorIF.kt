/*
 * Defines SDK network access. The companion builds HTTPS URLs for the app-auth and user-info APIs
 * from one shared domain and reads the default user agent. Implementers provide app
 * authentication, user-info lookup, a generic request taking method, headers, URL, query
 * parameters and body, and batched log sending. The request methods return a Pair of nullable
 * strings. The HTTP_REQUEST_ constants are the standard method names for the method parameter of
 * requestUrl.
 */
package jp.co.evvetro.ppsdk.core.interfaces

import android.content.pm.PackageManager
import org.json.JSONException

interface PP3CNetworkAccessorIF {
    companion object {
        const val PREFIX_APP_AUTH = "PP3API-APPAUTH"
        const val PREFIX_GET_USER_INFO = "PP3API-USERINFO"
        const val HTTP_REQUEST_GET = "GET"
        const val HTTP_REQUEST_POST = "POST"

       /**
        * アプリ認証用ドメインの取得
        *
        */
        private fun getAppAuthDomain(): String {
            // ビルド時の環境種別で接続先を切り替える
            val domain = when ("PRO") {
                "PRO" -> {
                    "service-api.example"
                }
                "STG" -> {
                    "service-api.stg.example"
                }
                "DEV" -> {
                    "service-api.dev.example"
                }
                else -> {
                    "service-api.example"
                }
            }
            // The when subject is the literal PRO, so the first branch always supplies the domain
            // and the STG, DEV and else branches are never reached.
            return domain
        }

        /**
         * APP認証APIのURLの取得
         *
         * Return: API呼び出しURL
         */
        fun getAppAuthUrl(): String {
            val stringBuilder = StringBuilder()
            stringBuilder.append("https://")
            stringBuilder.append(getAppAuthDomain())
            stringBuilder.append("/api/appauth")

            return stringBuilder.toString()
        }

        /**
         * GetUserInfo APIのURLの取得
         *
         * Return: API呼び出しURL
         */
        fun getUserInfoUrl(): String {
            // Built the same way as getAppAuthUrl, so both APIs always share one host.
            val stringBuilder = StringBuilder()
            stringBuilder.append("https://")
            stringBuilder.append(getAppAuthDomain())
            stringBuilder.append("/api/userinfo")

            return stringBuilder.toString()
        }

        /**
         * デフォルトのユーザーエージェントの取得
         *
         */
        fun getDefaultUserAgent(): String? {
            var userAgent: String? = null
            try {
                // Reads the JVM http.agent system property, which is null when unset; any
                // exception is swallowed, so the caller also gets null then.
                userAgent = System.getProperty("http.agent")
            } catch (ex: Exception) {
            }
            return userAgent
        }
    }

    /**
     * アプリ認証処理
     *
     * @param: 認証API URL
     * @param: パッケージ名
     * @param: Appキー
     */
    fun requestAppAuth(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

    /**
     * ユーザ情報取得処理
     *
     * @param: ユーザ情報取得API URL
     * @param: パッケージ名
     * @param: Appキー
     */
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestGetUserInfo(appAuthUrl: String, packageName: String, appAuthKey: String): Pair<String?, String?>

    /**
     * 共通処理
     *
     * @param: リクエストメソッド
     * @param: リクエストヘッダ
     * @param: リクエストURL
     * @param: リクエストパラメータ
     * @param: リクエストボディ
     */
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun requestUrl(method: String, headers: HashMap<String, String>?,
                   url: String, queryParams: HashMap<String, String>?,
                   requestBody: String): Pair<String?, String?>

    /**
     * ログ送信処理
     *
     * @param: リクエストヘッダ
     * @param: リクエストURL
     * @param: リクエストボディ
     */
    @Throws(InterruptedException::class)
    fun sendMultiLog(headers: HashMap<String, String>, url: String, logSendObjs: ArrayList<PP3CLogSendObj>)

}
