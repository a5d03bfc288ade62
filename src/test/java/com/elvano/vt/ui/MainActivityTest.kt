/*
 * Drives MainActivity end to end: typed and spoken sentences becoming rows, totals, printing over
 * the Bluetooth shadows, the locked state, row edits, held and recent orders, and undo. Before
 * each test, a cache with an active plan is saved, the first-run and update-check marks are set,
 * and the app is pointed at ApiStub. Each test then builds the activity with start, finds rows
 * through the TextView holding the name, and reads the total from the screen line starting with
 * 合计.
 */
package com.elvano.vt.ui

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.DialogInterface
import android.os.ParcelUuid
import android.view.View
import android.widget.EditText
import com.elvano.vt.Stub
import com.elvano.vt.all
import com.elvano.vt.find
import com.elvano.vt.press
import com.elvano.vt.screen
import com.elvano.vt.speech.microphone
import com.elvano.vt.store.LocalStore
import com.elvano.vt.tap
import com.elvano.vt.waitFor
import java.io.PipedInputStream
import java.nio.charset.Charset
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import stubs.ApiStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = LocalStore(app)
    private lateinit var root: View

    @Before fun licensedAndStarted() {
        val now = System.currentTimeMillis()
        // Expiry is 30 days plus 600 s from now, which the screen shows as 剩 31 天.
        store.saveAuth(LocalStore.AuthCache("13800000000", "active", "月卡", now / 1000 + 30 * 86400 + 600, now / 1000, now))
        store.markFirstRunDone(); store.markUpdateCheck()
        Stub.point(app)
    }

    private fun start() { root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView }
    private fun type(s: String) { root.all().filterIsInstance<EditText>().first().setText(s); root.tap("加") }
    private fun total() = root.screen().lines().first { it.startsWith("合计 ") }
    /**
     * The row is the parent view of the name's TextView: a click edits it and a long click deletes
     * it.
     */
    private fun row(name: String) = root.find(name).parent as View
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    /** A paired SPP printer on the Bluetooth shadows; returns what the printer receives. */
    private lateinit var link: BluetoothSocket
    /**
     * Grants BLUETOOTH_CONNECT, enables the adapter, bonds one device offering the UUID in spp,
     * and opens its socket. The returned stream receives what the app writes, and link keeps the
     * socket so a test can check it was closed.
     */
    private fun printer(): PipedInputStream {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        val dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(dev).setUuids(arrayOf(ParcelUuid(spp)))
        shadowOf(adapter).setBondedDevices(setOf(dev))
        link = dev.createRfcommSocketToServiceRecord(spp)
        return shadowOf(link).outputStreamSink
    }
    private fun PipedInputStream.received(): String {
        // Waits for both data and the 已打印 toast, so the whole receipt has been written before it
        // is read in one go.
        waitFor { available() > 0 && ShadowToast.getTextOfLatestToast() == "已打印" }
        return String(ByteArray(available()).also { read(it) }, Charset.forName("GB18030"))
    }

    @Test fun typedLineBecomesRowsWithTotal() {
        start()
        assertTrue(root.screen().contains("授权正常 · 剩 31 天"))
        type("白菜两斤三块，土豆3斤每斤2块")
        // 3 斤 × 2.00 = 6.00 for 土豆; with 白菜 at 3.00, the total is 9.00.
        assertTrue(root.screen().contains("土豆\n3斤\n2.00\n6.00"))
        assertEquals("合计 9.00 元", total())
        type("土豆改成三块一斤")
        // A later sentence reprices the existing row, and the toast reports old → new.
        assertEquals("土豆 改价：2.00 → 3.00", ShadowToast.getTextOfLatestToast())
    }

    @Test fun voiceSentenceBecomesRows() {
        store.set("asr_token", "tk"); ApiStub.transcript = "白菜两斤三块"
        microphone(true)
        start()
        root.tap(MainActivity.VOICE_IDLE)
        // 400 ms of paced recording is about 12800 bytes, above the 6400 bytes voice_asr needs.
        Thread.sleep(400)
        root.tap("正在听…说完点一下")
        waitFor { root.screen().contains("白菜") }
        assertEquals("合计 3.00 元", total())
    }

    @Test fun voiceSentencePrintsAtOnceWhenAutoPrintIsOn() {
        store.set("asr_token", "tk"); store.set("auto_print", "1"); ApiStub.transcript = "白菜两斤三块"
        microphone(true)
        val sink = printer()
        start()
        root.tap(MainActivity.VOICE_IDLE)
        Thread.sleep(400)
        root.tap("正在听…说完点一下")
        assertTrue(sink.received().contains("白菜"))
        // With auto_print set, the sentence prints at once and the order is cleared.
        assertEquals("合计 0.00 元", total())
    }

    @Test fun printSendsReceiptAndSavesTheTicketThenReprints() {
        val sink = printer()
        start()
        type("白菜两斤三块")
        root.tap("打印")
        val receipt = sink.received()
        assertTrue(receipt.contains("我的摊位") && receipt.contains("白菜") && receipt.contains("合计： 1 件"))
        assertFalse(receipt.contains("补  打"))
        // A print saves the ticket as the last one, adds it to the recent list and clears the
        // order.
        assertTrue(store.loadLastTicket()!!.contains("白菜"))
        assertEquals(1, store.listRecent().size)
        assertEquals("合计 0.00 元", total())
        // The finished print has closed its link; the reprint opens a new one.
        assertFalse(link.isConnected)
        // The shadows are reset so the second printer() bonds a fresh device and link.
        ShadowBluetoothDevice.reset()
        val again = printer()
        // The toast is reset so received waits for this reprint's 已打印, not the first one.
        ShadowToast.reset()
        root.tap("重打上一单")
        assertTrue(again.received().contains("＊ 补  打 ＊"))
    }

    @Test fun printErrorOffersThePrinterSettings() {
        // The permission is granted but no printer is bonded, so printing fails and a dialog
        // offers the settings.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        start()
        type("白菜两斤三块")
        root.tap("打印")
        assertEquals("去选打印机", dialog().getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun lockedStateRefusesVoiceAndPrintWithItsReason() {
        store.clearAuth()
        start()
        type("白菜两斤三块")
        // Each of the three buttons is refused with the lock reason, and the rows stay.
        for (b in listOf(MainActivity.VOICE_IDLE, "打印", "重打上一单")) {
            ShadowToast.reset(); root.tap(b)
            assertEquals("尚未注册，请先注册或联系运营", ShadowToast.getTextOfLatestToast())
        }
        assertEquals("合计 3.00 元", total())
        root.tap("尚未注册，请先注册或联系运营　› 点这里登录/续费")
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test fun lastPriceIsPrefilledAndARowIsEdited() {
        // bumpUsage records 白菜 at 1.5 per 斤; a sentence without a price gets that price prefilled
        // and marked 上次价.
        store.bumpUsage("白菜", 2.0, "斤", 1.5, "unit")
        start()
        type("白菜两斤")
        assertTrue(root.screen().contains("1.50 上次价"))
        row("白菜").performClick()
        // The third field of the edit dialog is the price: 2 斤 × 2.5 = 5.00, and the 上次价 mark goes
        // away.
        shadowOf(dialog()).view.all().filterIsInstance<EditText>()[2].setText("2.5")
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("合计 5.00 元", total())
        assertFalse(root.screen().contains("上次价"))
    }

    @Test fun longPressDeletesARow() {
        start()
        type("白菜两斤三块，土豆一斤两块")
        row("白菜").performLongClick()
        assertFalse(root.screen().contains("白菜"))
        // Only 土豆 at 2.00 is left.
        assertEquals("合计 2.00 元", total())
    }

    @Test fun negatedRowAsksThenDeletes() {
        start()
        type("白菜一斤三块，土豆两斤四块")
        type("不要土豆")
        // 不要土豆 only marks the row with 要删?, and the dialog confirms before the row is deleted.
        row("土豆 要删?").performClick()
        dialog().press(DialogInterface.BUTTON_POSITIVE)
        assertFalse(root.screen().contains("土豆"))
        assertEquals("合计 3.00 元", total())
    }

    @Test fun commonItemAddsItsRow() {
        store.bumpUsage("葱", 1.0, "把", 2.0, "total")
        start()
        root.tap("葱")
        // The common-item button adds 葱 with its stored 1 把 and a total of 2.00.
        assertTrue(root.screen().contains("葱\n1把\n2.00\n2.00"))
    }

    @Test fun holdThenTakeBack() {
        start()
        type("白菜两斤三块")
        root.tap("挂起这单")
        assertEquals("合计 0.00 元", total())
        root.tap("取回挂单")
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("合计 3.00 元", total())
        // Taking a held order back removes it from the held list.
        assertEquals(0, store.heldCount())
    }

    @Test fun printedOrderComesBackFromRecentAndRestore() {
        val sink = printer()
        start()
        type("白菜两斤三块")
        root.tap("打印"); sink.received()
        root.tap("最近单")
        // The first recent entry is the printed order, back at 3.00.
        shadowOf(dialog()).clickOnItem(0)
        assertEquals("合计 3.00 元", total())
        root.tap("撤销上一句")
        // After the undo, 老样子 brings the same order back, again at 3.00.
        type("老样子")
        assertEquals("合计 3.00 元", total())
    }

    @Test fun undoDropsOnlyTheLastSentence() {
        start()
        type("白菜两斤三块")
        type("土豆一斤两块")
        // Only the last sentence, 土豆, is dropped.
        root.tap("撤销上一句")
        assertTrue(root.screen().contains("白菜"))
        assertFalse(root.screen().contains("土豆"))
    }
}
