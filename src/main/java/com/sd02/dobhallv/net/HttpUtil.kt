package com.sd02.dobhallv.net

import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

/**
 * Blocking HTTP GET for the address config, the host lists and the agent sign. Runs on the
 * caller's thread (callers start their own threads). Any failure, or a reply that is not 2xx,
 * gives "".
 */
object HttpUtil {
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * [tag] is passed as null by every caller and not used. [params] go out as request headers
     * (entries with a null value are left out); the query belongs to [url].
     */
    fun sendGet(url: String?, tag: Any?, params: Map<String, String?>?): String {
        if (url.isNullOrBlank()) {
            return ""
        }
        return try {
            val headers = Headers.Builder()
            params?.forEach { (key, value) ->
                if (value != null) {
                    // a device name may hold non-ASCII characters
                    headers.addUnsafeNonAscii(key, value)
                }
            }
            val request = Request.Builder().url(url).headers(headers.build()).build()
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) response.body?.string() ?: "" else ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
