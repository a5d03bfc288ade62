/*
 * Decides locally whether the licence is usable from the cached auth record, and refreshes that
 * record from the server. stateNow only evaluates local data. verifyNow calls ApiClient.verify on
 * a worker thread, rewrites the cache, ASR token and profile fields in LocalStore, re-evaluates,
 * and posts the result to the main thread. startPeriodic repeats verifyNow every six hours until
 * stopPeriodic.
 */
package com.elvano.vt.auth

import android.os.Handler
import android.os.Looper
import com.elvano.vt.store.LocalStore
import org.json.JSONObject

class AuthManager(private val store: LocalStore) {

    companion object {
        const val VERIFY_INTERVAL_MS = 6 * 3600_000L       // 每 6 小时校验一次
        const val OFFLINE_GRACE_MS = 72 * 3600_000L        // 72 小时未连网 → 锁提示（防离线永久用）
    }

    /** 授权状态：是否可用、不可用原因、剩余天数、服务端状态 */
    data class State(val usable: Boolean, val reason: String?, val remainDays: Int?, val status: String)

    /**
     * Checks run in order: no cache, expired unless suspended, suspended, then offline too long.
     * serverTime and expireAt are in seconds while lastVerifyAt is in milliseconds, hence the
     * /1000 when deriving serverNow.
     */
    fun stateNow(): State {
        val c = store.loadAuth() ?: return State(false, "尚未注册，请先注册或联系运营", null, "none")
        val now = System.currentTimeMillis()
        // 用本地服务器时间基线：服务器时间 + 自上次验证起的本地已过秒数 ≈ 当前服务器时间
        val serverNow = c.serverTime + (now / 1000 - c.lastVerifyAt / 1000)
        /**
         * An expireAt of 0 falls outside 1..serverNow, so it is never treated as expired.
         */
        if (c.expireAt in 1L..serverNow && c.status != "suspended") {
            return State(false, "套餐已到期，续费后立即恢复", 0, "expired")
        }
        if (c.status == "suspended") {
            return State(false, "账号已停用，请联系运营", null, "suspended")
        }
        /**
         * Uses the raw local clock, so the 72 h grace counts from the last saved verification.
         */
        if (now - c.lastVerifyAt > OFFLINE_GRACE_MS) {
            return State(false, "已离线超过 72 小时，请联网后自动恢复", null, "offline_lock")
        }
        /**
         * Integer division plus 1 rounds partial days up: 2 days and 5 s left gives 2+1=3.
         */
        val rd = ((c.expireAt - serverNow) / 86400L).toInt() + 1
        return State(true, null, rd, c.status)
    }

    /** 立即在线校验一次并回写结果。回调在主线程 */
    fun verifyNow(onDone: (State) -> Unit) {
        // With no cached auth, onDone runs synchronously on the caller's thread instead of being
        // posted.
        val c = store.loadAuth() ?: run { onDone(stateNow()); return }
        Thread {
            // Starting from the local state means a failed or non-200 call still reports the
            // offline-grace result.
            var s = stateNow()
            try {
                val r = ApiClient.verify(c.phone, store.deviceId())
                if (r.httpCode == 200) {
                    val status = r.data.optString("status", "none")
                    val expireAt = r.data.optLong("expireAt", 0)
                    val serverTime = r.data.optLong("serverTime", System.currentTimeMillis() / 1000)
                    val tk = r.data.optString("asrToken", "")
                    if (tk.isNotEmpty()) store.set("asr_token", tk)
                    syncProfile(r.data)          // 同步服务器上的门店名与手机号
                    if (status == "none") {
                        store.clearAuth()        // 服务器应答无套餐 → 清本地（防缓存脏状态）
                    } else {
                        store.saveAuth(LocalStore.AuthCache(c.phone, status,
                            r.data.optString("plan", c.plan), expireAt, serverTime,
                            System.currentTimeMillis()))
                    }
                    s = stateNow()
                }
                // 非 200 → 保持本地授权态不动，以 stateNow() 为准
            } catch (e: Exception) {
                // 超时/无网络：保持上次状态，按离线宽限判定
            }
            Handler(Looper.getMainLooper()).post { onDone(s) }
        }.start()
    }

    private fun syncProfile(d: org.json.JSONObject) {
        adopt("shop", "srv_shop", d.optString("shop", ""))
        adopt("phone_display", "srv_mobile", d.optString("mobile", ""))
    }
    private fun adopt(key: String, srvKey: String, srv: String) {
        if (srv.isEmpty()) return
        val cur = store.get(key); val last = store.get(srvKey)
        // Example: cur "A", last "A", server "B" makes cur "B". Cur "C", last "A" keeps "C". In
        // both cases last becomes "B".
        if (cur.isEmpty() || cur == last) store.set(key, srv)  // App 未手改 → 跟服务器；手改过则保留
        store.set(srvKey, srv)
    }

    /** 启动后定时校验（主线程 Handler 周期触发） */
    private val handler = Handler(Looper.getMainLooper())
    private var periodicRunning = false
    fun startPeriodic() {
        // The guard stops a second loop from being scheduled.
        if (periodicRunning) return; periodicRunning = true
        val task = object : Runnable {
            override fun run() { verifyNow { }; handler.postDelayed(this, VERIFY_INTERVAL_MS) }
        }
        handler.post(task)
    }
    /**
     * Clears only this handler's queue. onDone posts from verifyNow threads already running use a
     * separate Handler, so they still arrive.
     */
    fun stopPeriodic() { periodicRunning = false; handler.removeCallbacksAndMessages(null) }
}
