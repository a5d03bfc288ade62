/*
 * Runs one voice-input turn: start checks for a stored token and opens the recorder, and stop
 * collects the PCM, rejects clips that are too short, then uploads them with ApiClient.asr and
 * turns the reply into text or a Fail. The recording flag, context and callbacks live in singleton
 * fields between start and stop, so a start should be followed by stop or cancel. Failures found
 * before the upload are reported on the caller's thread; the upload result arrives on a worker
 * thread.
 */
package com.elvano.vt.speech

import android.content.Context
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.store.LocalStore

/**
 * 语音录入流程：录音（Recorder） → 一次提交到服务端识别 → 返回文字。
 *
 * 任何一步失败都以 onError 回出；失败按服务端返回的 HTTP 状态码分类。
 */
object SpeechEngine {

    private const val TOKEN_KEY = "asr_token"

    private val recorder = Recorder()
    /**
     * Makes stop do nothing unless a start succeeded; stop and cancel clear it.
     */
    private var recording = false
    /**
     * Holds the application context only, so the singleton keeps no reference to an activity.
     */
    private var ctxRef: Context? = null
    private var onFinalCb: ((String) -> Unit)? = null
    private var onErrorCb: ((Fail) -> Unit)? = null

    /** 能否用（本地已存登录凭据就能用） */
    fun available(ctx: Context): Boolean = LocalStore(ctx).get(TOKEN_KEY).isNotEmpty()

    /** 失败（kind 见 Kind 常量 + 用户可读 msg） */
    data class Fail(val kind: String, val msg: String)

    /** Fail.kind 的取值 */
    object Kind {
        const val AUTH = "auth"
        const val EXPIRED = "expired"
        const val QUOTA = "quota"
        const val UPSTREAM = "upstream"
        const val NET = "net"
        const val LONG = "long"
        const val SHORT = "short"
        const val MIC = "mic"
    }

    /**
     * 开始录音；onLevel 可选（0..100 音量回调）；
     * 结束后 onFinal 返回识别文字，onError 返回失败原因。
     */
    fun start(ctx: Context, onLevel: ((Int) -> Unit)? = null, onFinal: (String) -> Unit, onError: (Fail) -> Unit) {
        ctxRef = ctx.applicationContext
        onFinalCb = onFinal; onErrorCb = onError
        // The callbacks are stored before these checks, and any failure here is reported
        // synchronously.
        if (!available(ctx)) { onError(Fail(Kind.AUTH, "请先登录后才能用语音开单")); return }
        recorder.onLevel = onLevel
        if (!recorder.start()) { onError(Fail(Kind.MIC, "麦克风不可用：检查一下录音权限，或直接手输加行")); return }
        recording = true
    }

    /** 结束录音 → 上传服务端 → 回调识别文字（或失败原因） */
    fun stop() {
        if (!recording) return
        recording = false
        val pcm = recorder.stop()
        val ctx = ctxRef ?: return
        val cb = onFinalCb
        val errCb = onErrorCb
        // 6400 bytes is 3200 samples, which is 0.2 s at 16 kHz.
        if (pcm.size < 6400) { errCb?.invoke(Fail(Kind.SHORT, "没听清，再说一遍（也可以手输一行）")); return }
        val token = LocalStore(ctx).get(TOKEN_KEY)
        if (token.isEmpty()) { errCb?.invoke(Fail(Kind.AUTH, "登录状态没了，请重新登录")); return }
        Thread {
            val r = try { ApiClient.asr(token, pcm) }
                    catch (e: Exception) { errCb?.invoke(Fail(Kind.NET, "网络不通，这句没发出去（可手输加行，明细不会丢）")); return@Thread }
            val text = r.data.optString("text", "")
            // Success needs HTTP 200, the ok flag and non-empty text; anything else is passed to
            // classify.
            if (r.httpCode == 200 && r.ok && text.isNotEmpty()) cb?.invoke(text)
            else errCb?.invoke(classify(r.httpCode, r.err))
        }.start()
    }

    /** 把服务端返回（HTTP 码 + err）映射成对用户可读的 Fail；err 非空白时优先用它作文案 */
    private fun classify(code: Int, err: String?): Fail {
        val m = err?.takeIf { it.isNotBlank() }
        // For 401, 413 and 502 the fixed text is always used, even when err is set. An unlisted
        // code such as 500 with a blank err gets the generic message.
        return when (code) {
            401 -> Fail(Kind.AUTH, "登录已失效，请重新登录后再用语音")
            403 -> Fail(Kind.EXPIRED, m ?: "授权已到期，续费后才能用语音开单")
            429 -> Fail(Kind.QUOTA, m ?: "今日语音次数用完了，可以手输开单")
            413 -> Fail(Kind.LONG, "这句太长了（一次最多 60 秒），分两次说")
            400 -> Fail(Kind.SHORT, m ?: "这句没听清，再说一次")
            502 -> Fail(Kind.UPSTREAM, "语音服务暂时不通，可以手输开单")
            else -> Fail(Kind.UPSTREAM, m ?: "识别失败，可以手输开单")
        }
    }

    /** 取消（不提交） */
    fun cancel() { recording = false; recorder.cancel() }
}
