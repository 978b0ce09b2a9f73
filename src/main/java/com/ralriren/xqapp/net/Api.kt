/*
 * Sends the app's API calls. form builds a form body that always starts with the stored
 * access_token. call posts a body to config.apiUrl plus the route and turns the resultCode
 * envelope into a Resource. post joins the two on the IO dispatcher; call blocks, so it has to run
 * off the main thread.
 */
package com.ralriren.xqapp.net

import com.blankj.utilcode.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.ralriren.xqapp.im.CoreManager
import com.ralriren.xqapp.sp.UserSp
import com.ralriren.xqapp.viewmodel.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.lang.reflect.Type

/** The app's HTTP API client: form POSTs to config.apiUrl, answers in NetRoute's envelope. */
object Api {
    val client = OkHttpClient()
    val gson = Gson()

    /**
     * Reified so that TypeToken keeps T's full generic type, such as List<MucRoom>, for Gson.
     */
    suspend inline fun <reified T> post(path: String, params: Map<String, Any?> = emptyMap()): Resource<T> =
        withContext(Dispatchers.IO) { call(path, form(params), object : TypeToken<T>() {}.type) }

    fun form(params: Map<String, Any?>): RequestBody = FormBody.Builder().apply {
        add("access_token", UserSp.getInstance(Utils.getApp()).getAccessToken(""))
        // Null values are dropped rather than sent. Other values go through toString, so a Double
        // 2.0 is sent as "2.0".
        params.forEach { (k, v) -> if (v != null) add(k, v.toString()) }
    }.build()

    /** Posts the body and reads the envelope; a broken connection is a failure too. */
    fun <T> call(path: String, body: RequestBody, type: Type): Resource<T> = try {
        // apiUrl is read on every call, so a new value saved in SPUtils takes effect on the next
        // request.
        val request = Request.Builder().url(CoreManager.getInstance(Utils.getApp()).config.apiUrl + path).post(body).build()
        client.newCall(request).execute().use { response ->
            val json = gson.fromJson(response.body?.string(), JsonObject::class.java)
            // Only a resultCode of 1 counts as success. An empty body gives a null json and falls
            // to the failure branch.
            if (json?.get("resultCode")?.asInt == 1) {
                // A success without data gives a Resource whose data is null.
                Resource(true, json.get("data")?.let { gson.fromJson<T>(it, type) }, null)
            } else {
                // Example: a 500 reply with no JSON body yields the message "HTTP 500".
                Resource(false, null, json?.get("resultMsg")?.asString ?: "HTTP ${response.code}")
            }
        }
    } catch (e: Exception) {
        // Any exception, such as a bad URL or unparsable JSON, becomes a failed Resource instead
        // of escaping to the caller.
        Resource(false, null, e.message ?: "网络错误")
    }
}
