// Stand-in for the push/geo SDK's HTTP helper (missing): sends the SDK's API requests with
// HttpURLConnection. The SDK's server is set by the system property ppsdk.api.url (e.g. the stub
// server on 127.0.0.1): it takes the place of the scheme and host the SDK names.
package jp.co.evvetro.ppsdk.core.network.request

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import jp.co.evvetro.ppsdk.core.interfaces.PP3CNetworkAccessorIF

class NetworkRequestHelper {
    companion object {
        const val SERVER_URL_PROPERTY = "ppsdk.api.url"

        fun serverUrl(url: String): String {
            val server = System.getProperty(SERVER_URL_PROPERTY) ?: return url
            return server.trimEnd('/') + URL(url).file
        }

        fun form(params: Map<String, String>): String =
            params.entries.joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }

        /** The user info API's address for one device; format "json" or "html". */
        fun userInfoUrl(url: String, packageName: String, uuid: String, format: String): String =
            serverUrl(url) + "?" + form(mapOf("package_name" to packageName, "uuid" to uuid, "format" to format))

        fun userInfoHeaders(appAuthKey: String): HashMap<String, String> =
            hashMapOf("Authorization" to "${PP3CNetworkAccessorIF.PREFIX_GET_USER_INFO} $appAuthKey")
    }

    /** Returns (HTTP status, body); (null, null) when the server can't be reached. */
    fun request(method: String, url: String, headers: Map<String, String>, body: String?): Pair<String?, String?> {
        return try {
            val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                connection.outputStream.use { it.write(body.toByteArray()) }
            }
            val status = connection.responseCode
            val text = (if (status < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            Pair(status.toString(), text)
        } catch (e: IOException) {
            Pair(null, null)
        }
    }

    fun getUserInfo(url: String, packageName: String, appAuthKey: String, uuid: String, format: String): Pair<String?, String?> =
        request(PP3CNetworkAccessorIF.HTTP_REQUEST_GET, userInfoUrl(url, packageName, uuid, format), userInfoHeaders(appAuthKey), null)
}
