/*
 * A screen for registering, redeeming a card key or submitting a payment reference, all tied to
 * the phone number field. Each action first checks its required fields with need, then runs its
 * network work through call on a background thread. That work returns null on success or an error
 * text, and the success callback runs on the UI thread. Register caches the returned auth data, an
 * optional asrToken and the shop name locally. Register and redeem then call AuthManager.verifyNow
 * before refreshing the state line, while msgLabel shows progress, errors and results for every
 * action.
 */
package com.elvano.vt.ui

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.auth.AuthManager
import com.elvano.vt.store.LocalStore

/** 登录 / 续费：注册开通、输卡密、提交付款凭证。结果以服务端为准。 */
class LoginActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var auth: AuthManager
    private lateinit var stateLabel: TextView
    private lateinit var msgLabel: TextView
    private lateinit var phoneInp: EditText
    private lateinit var codeInp: EditText
    private lateinit var shopInp: EditText
    private lateinit var refInp: EditText
    private lateinit var cardInp: EditText
    private lateinit var planInp: EditText
    private lateinit var payRefInp: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        auth = AuthManager(store)
        val box = Ui.backPage(this, "登录 / 续费")
        stateLabel = Ui.text(this, "", 15f, Ui.INK, true); box.addView(stateLabel)
        msgLabel = Ui.text(this, "", 14f, Ui.RED); box.addView(msgLabel)
        // Called before the inputs exist, so it must only touch stateLabel.
        refreshState()

        box.addView(Ui.label(this, "手机号"))
        // Prefers the phone from the cached auth and falls back to the stored display phone.
        phoneInp = Ui.input(this, "注册用的手机号", numeric = true).apply { setText(store.loadAuth()?.phone ?: store.get("phone_display")) }
        box.addView(phoneInp)

        box.addView(Ui.title(this, "注册开通", 18))
        codeInp = Ui.input(this, "注册码（向运营要）"); box.addView(codeInp)
        shopInp = Ui.input(this, "摊位名（选填，打在小票抬头）").apply { setText(store.get("shop")) }; box.addView(shopInp)
        refInp = Ui.input(this, "邀请码（选填）"); box.addView(refInp)
        box.addView(Ui.button(this, "注册并登录") { register() })

        box.addView(Ui.title(this, "输卡密", 18))
        cardInp = Ui.input(this, "卡密"); box.addView(cardInp)
        box.addView(Ui.button(this, "用卡密续费", Ui.GREEN) { redeem() })

        box.addView(Ui.title(this, "付款凭证", 18))
        planInp = Ui.input(this, "套餐（月卡 / 季卡 / 年卡）").apply { setText("月卡") }; box.addView(planInp)
        payRefInp = Ui.input(this, "付款单号 / 转账备注"); box.addView(payRefInp)
        box.addView(Ui.button(this, "提交付款凭证", 0xFF6B7A99.toInt()) { purchase() })
        box.addView(Ui.versionFooter(this))
    }

    private fun refreshState() {
        val s = auth.stateNow()
        // Remaining days appear only when present and above zero. An unusable state shows its
        // reason instead.
        stateLabel.text = "当前：" + if (s.usable) "可用" + (s.remainDays?.takeIf { it > 0 }?.let { "，剩 $it 天" } ?: "") else s.reason
        stateLabel.setTextColor(if (s.usable) Ui.GREEN else Ui.RED)
    }

    private fun text(e: EditText) = e.text.toString().trim()

    /** 空手机号或空码在本地就拦下，不发请求。 */
    private fun need(vararg pairs: Pair<String, String>): Boolean {
        // Returns true when every value is non-empty. Otherwise it names only the first missing
        // field, for example an empty code with a filled phone shows the code label.
        val miss = pairs.firstOrNull { it.first.isEmpty() } ?: return true
        msgLabel.text = "请填写${miss.second}"; msgLabel.setTextColor(Ui.RED)
        return false
    }

    /** 网络在后台跑；work 返回 null 为成功，否则为要显示的错误。 */
    private fun call(work: () -> String?, ok: () -> Unit) {
        msgLabel.text = "提交中…"; msgLabel.setTextColor(Ui.MUTED)
        // Network calls cannot run on the main thread, so the work runs on its own thread and
        // results are posted back with runOnUiThread.
        Thread {
            // Any exception from the work is shown as a generic network-failure message.
            val err = try { work() } catch (e: Exception) { "网络不通，稍后再试" }
            // The colour is reset to red first, so errors show red. On success the message is
            // cleared before ok runs, and ok may set its own text.
            runOnUiThread { msgLabel.setTextColor(Ui.RED); if (err != null) msgLabel.text = err else { msgLabel.text = ""; ok() } }
        }.start()
    }

    /**
     * Uses the server's error text when present, else a failure message with the HTTP code.
     */
    private fun fail(r: ApiClient.Resp) = r.err ?: "失败（${r.httpCode}）"

    private fun register() {
        val phone = text(phoneInp); val code = text(codeInp); val shop = text(shopInp); val ref = text(refInp)
        if (!need(phone to "手机号", code to "注册码")) return
        call({
            // The invite code is checked only when one was typed. A null rc means no check and
            // lets registration go ahead.
            val rc = if (ref.isNotEmpty()) ApiClient.refCheck(ref) else null
            // A failed invite check stops the flow before register is called.
            if (rc != null && !rc.ok) return@call "邀请码不对：${fail(rc)}"
            val r = ApiClient.register(phone, code, shop.ifEmpty { null }, ref)
            if (!r.ok) return@call fail(r)
            val d = r.data
            // Missing fields fall back to status "none", expireAt 0 and the local time in seconds
            // for serverTime. The last value stores the local time in milliseconds.
            store.saveAuth(LocalStore.AuthCache(phone, d.optString("status", "none"), d.optString("plan"),
                d.optLong("expireAt", 0), d.optLong("serverTime", System.currentTimeMillis() / 1000), System.currentTimeMillis()))
            // The asrToken is saved only when the reply contains a non-empty one, so an older
            // saved token is kept otherwise.
            d.optString("asrToken", "").takeIf { it.isNotEmpty() }?.let { store.set("asr_token", it) }
            // The shop name is stored only when typed, so an empty field does not wipe a saved
            // one.
            if (shop.isNotEmpty()) store.set("shop", shop)
            null
        }) { auth.verifyNow { refreshState(); Ui.toast(this, "已开通"); finish() } }
    }

    private fun redeem() {
        val phone = text(phoneInp); val card = text(cardInp)
        if (!need(phone to "手机号", card to "卡密")) return
        // Redeeming sends the device id along with the phone and card key.
        call({ ApiClient.redeem(phone, store.deviceId(), card).let { if (it.ok) null else fail(it) } }) {
            // Verifies with the server before refreshing the state line, so the shown days come
            // from the server's answer.
            auth.verifyNow { refreshState(); Ui.toast(this, "续费成功") }
        }
    }

    private fun purchase() {
        val phone = text(phoneInp); val payRef = text(payRefInp)
        if (!need(phone to "手机号", payRef to "付款凭证")) return
        call({ ApiClient.purchase(phone, text(planInp), payRef).let { if (it.ok) null else fail(it) } }) {
            // Submitting a payment reference does not change auth here. It only shows a
            // pending-review message in green.
            msgLabel.text = "已提交，等运营审核"; msgLabel.setTextColor(Ui.GREEN)
        }
    }
}
