/*
 * Tests SettingsActivity: saving the form fields and check boxes into LocalStore, and how a typed
 * server address is normalised into server_url and ApiClient.baseUrl. It also covers the referral
 * panel for an unpaid account and the update check with its skip choice. ApiStub's latestCode and
 * latestName are static and shared across tests, so the update test sets latestCode back to 1 at
 * its end.
 */
package com.elvano.vt.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import com.elvano.vt.Stub
import com.elvano.vt.all
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.press
import com.elvano.vt.screen
import com.elvano.vt.store.LocalStore
import com.elvano.vt.tap
import com.elvano.vt.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.ApiStub

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)
    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    @Test fun saveWritesFieldsAndToggles() {
        val act = open(); val root = act.window.decorView
        // The first three EditTexts in view order are shop, phone and slogan.
        val (shop, phone, slogan) = root.all().filterIsInstance<EditText>()
        shop.setText("  王大姐菜摊 "); phone.setText("13800000000"); slogan.setText("")
        // One click flips each box; afterwards auto print and big font are expected on and append
        // mode off.
        root.all().filterIsInstance<CheckBox>().forEach { it.performClick() }
        root.tap("保存设置")
        // Surrounding spaces are trimmed from the shop name, and an empty slogan is stored as
        // 谢谢惠顾，欢迎再来！.
        assertEquals("王大姐菜摊", store.get("shop")); assertEquals("13800000000", store.get("phone_display"))
        assertEquals("谢谢惠顾，欢迎再来！", store.get("slogan"))
        assertTrue(store.autoPrint() && store.bigFont() && !store.appendMode())
        // Saving also finishes the activity.
        assertTrue(act.isFinishing)
    }

    /**
     * Opens the address dialog, types into its single EditText and presses the given button, which
     * is positive unless another is passed.
     */
    private fun enterServer(root: android.view.View, typed: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        root.tap("切换服务器地址（测试用）")
        shadowOf(dialog()).view.all().filterIsInstance<EditText>().single().setText(typed)
        dialog().press(button)
    }

    @Test fun serverAddressIsNormalisedAndRestored() {
        val root = open().window.decorView
        enterServer(root, " 192.168.1.5:8080/ops/ ")
        assertEquals("http://192.168.1.5:8080/ops/api.php", store.get("server_url"))
        assertEquals(store.get("server_url"), ApiClient.baseUrl)
        assertTrue(root.screen().contains("自定义：http://192.168.1.5:8080/ops/api.php"))
        // This address is not kept: baseUrl falls back to DEFAULT_BASE and the screen shows the
        // default label.
        enterServer(root, "http://api.backend.example/?x=1")
        assertEquals(ApiClient.DEFAULT_BASE, ApiClient.baseUrl)
        assertTrue(root.screen().contains("默认地址（出厂配置，无需改动）"))
        enterServer(root, "localhost:8787")
        assertEquals("http://localhost:8787/ops/api.php", ApiClient.baseUrl)
        enterServer(root, "example.org/vt/api.php")
        assertEquals("https://example.org/vt/api.php", ApiClient.baseUrl)
        // The neutral button resets the address to DEFAULT_BASE and stores it in server_url.
        enterServer(root, "", DialogInterface.BUTTON_NEUTRAL)
        assertEquals(ApiClient.DEFAULT_BASE, store.get("server_url"))
    }

    @Test fun referralIsUnpaidAndShowsTheRules() {
        // vt_share_info answers 401 without a token; with one, it reports eligible false and
        // rewardDays 90, which is the +90 天 in the trial message.
        Stub.point(app); store.set("asr_token", "tk")
        val root = open().window.decorView
        waitFor { root.screen().contains("试用期暂不支持邀请：转正后好友首次付费，你 +90 天") }
        root.tap("我的推荐码 / 奖励明细")
        assertTrue(shadowOf(dialog()).message.toString().contains("转正（付费开通）后才有推荐码。"))
    }

    @Test fun updateCheckSaysLatestThenOffersNewerAndRemembersSkip() {
        Stub.point(app)
        val root = open().window.decorView
        // latestCode 1 matches the installed version code, shown as v1.0.0 (1) on the help screen,
        // so the check reports the app as up to date.
        ApiStub.latestCode = 1
        root.tap("检查更新")
        waitFor { ShadowToast.getTextOfLatestToast() == "已是最新版" }
        ApiStub.latestCode = 3; ApiStub.latestName = "1.2.0"
        root.tap("检查更新")
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("有新版本 1.2.0", shadowOf(dialog()).title)
        // The neutral button skips version 3, which is then read back from skippedVersion.
        dialog().press(DialogInterface.BUTTON_NEUTRAL)
        assertEquals(3, store.skippedVersion())
        ApiStub.latestCode = 1
    }
}
