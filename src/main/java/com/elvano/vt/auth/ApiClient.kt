/*
 * Wraps one endpoint where each action is a query parameter on a single base URL. Every public
 * function builds its JSON body and goes through call, which returns the HTTP code, the business
 * ok/err fields and the whole parsed JSON. Requests block the calling thread, so they belong off
 * the main thread, as AuthManager does for verify.
 */
package com.elvano.vt.auth

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** 注册/授权/语音识别 API 客户端：
 *  返回 HTTP 状态 + 业务 JSON。 */
object ApiClient {

    // 默认 API 地址
    const val DEFAULT_BASE = "https://api.backend.example/ops/api.php"
    /**
     * Mutable, and read on every call, so the endpoint can be redirected at runtime.
     */
    var baseUrl: String = DEFAULT_BASE

    /**
     * ok is false whenever the body lacks it or is not JSON, and data is then an empty object.
     */
    data class Resp(val httpCode: Int, val ok: Boolean, val err: String?, val data: JSONObject)

    /**
     * A non-null body makes the request a POST with JSON; null sends a GET. Connect failures and
     * responseCode exceptions propagate to the caller; only body reading and JSON parsing are
     * swallowed.
     */
    private fun call(action: String, body: JSONObject?, timeoutMs: Int = 8000): Resp {
        val urlStr = "$baseUrl?a=$action"
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = timeoutMs
            readTimeout = timeoutMs
            requestMethod = if (body != null) "POST" else "GET"
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
        }
        val code = conn.responseCode
        /**
         * Non-2xx responses are read from the error stream, so server error JSON still reaches err
         * and data.
         */
        val txt = try {
            (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
        } catch (e: Exception) { "" }
        val j = try { JSONObject(txt) } catch (e: Exception) { JSONObject() }
        return Resp(code, j.optBoolean("ok", false), j.optString("err", null), j)
    }

    fun register(phone: String, code: String, shop: String?, refCode: String = ""): Resp =
        call("vt_register", JSONObject()
            .put("phone", phone).put("code", code)
            .put("shop", shop ?: "").put("refCode", refCode))

    /** 校验推荐码 */
    fun refCheck(code: String): Resp =
        call("vt_ref_check", JSONObject().put("code", code))

    /** 按分享 token 查询分享信息 */
    fun shareInfo(token: String): Resp =
        call("vt_share_info", JSONObject().put("token", token))

    fun verify(phone: String, deviceId: String): Resp =
        call("vt_verify", JSONObject().put("phone", phone).put("deviceId", deviceId))

    fun redeem(phone: String, deviceId: String, cardCode: String): Resp =
        call("vt_redeem", JSONObject().put("phone", phone)
            .put("deviceId", deviceId).put("code", cardCode))

    fun purchase(phone: String, plan: String, payRef: String): Resp =
        call("vt_purchase", JSONObject().put("phone", phone).put("plan", plan).put("payRef", payRef))

    /** 查询最新版本：versionCode / versionName / url / notes */
    fun latestVersion(): Resp = call("vt_version", null)

    /** 语音识别：PCM 音频以 Base64 上传 → 返回识别结果 */
    fun asr(token: String, pcm: ByteArray, timeoutMs: Int = 25000): Resp {
        // NO_WRAP keeps the Base64 on one line, so it sits in a JSON string without newlines.
        val b64 = Base64.encodeToString(pcm, Base64.NO_WRAP)
        // The default timeout is longer than the 8 s used elsewhere, since audio upload and
        // recognition take longer.
        return call("voice_asr", JSONObject().put("token", token).put("audio", b64), timeoutMs)
    }
}
