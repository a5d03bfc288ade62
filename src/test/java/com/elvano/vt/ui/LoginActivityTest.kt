/*
 * Submits LoginActivity's forms to ApiStub, which refuses register, redeem and purchase with 403
 * and every invite code with 404. submit taps a button and waits for the expected message on
 * screen. It then checks that no authorization was saved and that the status line still reads
 * unregistered.
 */
package com.elvano.vt.ui

import android.widget.EditText
import com.elvano.vt.Stub
import com.elvano.vt.all
import com.elvano.vt.screen
import com.elvano.vt.store.LocalStore
import com.elvano.vt.tap
import com.elvano.vt.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val refusal = "授权服务未开通：本机是测试替身，不发放授权"
    private lateinit var root: android.view.View
    private lateinit var fields: List<EditText>   // phone, code, shop, invite, card, plan, payRef

    @Before fun open() {
        Stub.point(app)
        root = Robolectric.buildActivity(LoginActivity::class.java).setup().get().window.decorView
        fields = root.all().filterIsInstance<EditText>()
        // Every form gets a phone by default; emptyPhoneIsRefusedWithoutACall clears it again.
        fields[0].setText("13800000000")
    }

    private fun submit(button: String, expect: String) {
        root.tap(button)
        waitFor { root.screen().contains(expect) }
        assertEquals(null, LocalStore(app).loadAuth())
        assertTrue(root.screen().contains("当前：尚未注册，请先注册或联系运营"))
    }

    @Test fun emptyPhoneIsRefusedWithoutACall() {
        fields[0].setText(""); fields[1].setText("REG-1")
        root.tap("注册并登录")
        // The first tap gets 200 ms to act; submit then taps again and waits for the phone
        // message.
        Thread.sleep(200)
        submit("注册并登录", "请填写手机号")
        // No 提交中… after both taps shows that no request was left running.
        assertTrue(!root.screen().contains("提交中…"))
    }

    @Test fun registerShowsTheRefusal() { fields[1].setText("REG-1"); submit("注册并登录", refusal) }

    @Test fun badInviteStopsTheRegister() {
        // A wrong invite code, answered with 404 by vt_ref_check, stops the register with that
        // server message.
        fields[1].setText("REG-1"); fields[3].setText("NOPE")
        submit("注册并登录", "邀请码不对：邀请码不存在")
    }

    @Test fun redeemShowsTheRefusal() { fields[4].setText("CARD-1"); submit("用卡密续费", refusal) }

    @Test fun purchaseShowsTheRefusal() { fields[6].setText("PAY-1"); submit("提交付款凭证", refusal) }
}
