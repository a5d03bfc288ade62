/*
 * Checks the diagnostics on HelpActivity: after a refresh it shows the version, authorization,
 * held orders and server address. Copying puts a nine-line report on the clipboard.
 */
package com.elvano.vt.ui

import android.content.ClipboardManager
import android.content.Context
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.screen
import com.elvano.vt.store.LocalStore
import com.elvano.vt.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpActivityTest {
    @Test fun diagnosticsShowStateAndCopy() {
        val act = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        // The held order is added after the screen was built, so it shows as 1 单 only after the
        // 重新生成 tap.
        LocalStore(act).addHeld("[]", null, 0, 0.0)
        val root = act.window.decorView
        root.tap("重新生成（刷新状态）")
        val s = root.screen()
        assertTrue(s.contains("版本：v1.0.0 (1)"))
        assertTrue(s.contains("授权：none，尚未注册，请先注册或联系运营"))
        assertTrue(s.contains("挂单：1 单"))
        assertTrue(s.contains("识别服务：${ApiClient.baseUrl}"))
        root.tap("复制诊断信息")
        val clip = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip.startsWith("【店面语音开单 诊断】"))
        assertEquals(9, clip.lines().size)
    }
}
