/*
 * The home screen. It turns each spoken or typed sentence into order rows, shows and edits them,
 * and prints, holds or recalls orders. A sentence goes through parser.parse, and applyText then
 * combines the result with the current rows (through mergeRows in append or restore mode), fills
 * prices from the last sale, and stores the new list in rows and grand, which render redraws.
 * applyText, addUsed and loadOrder save the previous rows and grand into undo first, and printing,
 * holding and undoing clear it. Voice input and printing pass through unlocked, so an unusable
 * auth state blocks them while manual editing still works.
 */
package com.elvano.vt.ui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.auth.AuthManager
import com.elvano.vt.engine.ParsedRow
import com.elvano.vt.engine.Ticket
import com.elvano.vt.engine.TicketLine
import com.elvano.vt.engine.TicketParser
import com.elvano.vt.engine.escposBytes
import com.elvano.vt.engine.mergeRows
import com.elvano.vt.engine.money
import com.elvano.vt.engine.ticketFromJson
import com.elvano.vt.engine.ticketToJson
import com.elvano.vt.print.BluetoothPrintService
import com.elvano.vt.speech.SpeechEngine
import com.elvano.vt.store.LocalStore
import com.elvano.vt.update.UpdateChecker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 首页：授权状态、语音开单、手输一行、明细、打印与重打、挂单与最近单。 */
class MainActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var auth: AuthManager
    private lateinit var printer: BluetoothPrintService
    private lateinit var parser: TicketParser
    private lateinit var statusBar: TextView
    private lateinit var voiceBtn: Button
    private lateinit var typedInp: EditText
    private lateinit var rowsBox: LinearLayout
    private lateinit var totalLabel: TextView
    private lateinit var usedBox: LinearLayout

    // 当前这一单
    private var rows: List<ParsedRow> = emptyList()
    /**
     * An overall total taken from the parsed sentence. When non-null it is passed to the Ticket as
     * grand, and null means none was given.
     */
    private var grand: Double? = null
    // 上一句之前的明细（撤销上一句用）
    private var undo: Pair<List<ParsedRow>, Double?>? = null
    /**
     * True from starting the recognizer until the second tap or an error. onDestroy reads it to
     * decide whether to cancel.
     */
    private var listening = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        auth = AuthManager(store)
        printer = BluetoothPrintService(this)
        // Sets the API base before any request below, such as the periodic auth check or the
        // update check, can use it.
        ApiClient.baseUrl = store.get("server_url").ifEmpty { ApiClient.DEFAULT_BASE }
        buildUi()
        // Paired with stopPeriodic in onDestroy.
        auth.startPeriodic()
        askPerms()
        // The first-run dialog is marked done as soon as it is shown, so it appears only once even
        // if it is never dismissed.
        if (!store.firstRunDone()) {
            AlertDialog.Builder(this).setTitle("第一次用，看一眼")
                .setMessage("点大按钮说一句，比如「白菜两斤三块」，说完再点一下；不方便说话就用「手输一行」。\n" +
                    "打印前先到「设置 → 打印机」选好配对过的 58mm 蓝牙打印机。")
                .setPositiveButton("知道了", null).show()
            store.markFirstRunDone()
        }
        // Runs in auto mode, so it is throttled and stays silent unless a newer version exists.
        UpdateChecker.prompt(this, true)
    }

    override fun onResume() {
        super.onResume()
        // 每次回到首页都按最新词库重建解析器，词库管理里的改动立即生效
        parser = TicketParser(TicketParser.loadVocab(store.loadDict().toString()))
        refreshStatus()
        renderUsed()
    }

    override fun onDestroy() {
        auth.stopPeriodic()
        if (listening) SpeechEngine.cancel()
        super.onDestroy()
    }

    private fun askPerms() {
        val want = mutableListOf(Manifest.permission.RECORD_AUDIO)
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (API S), so older
        // versions request microphone access alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) want.add(Manifest.permission.BLUETOOTH_CONNECT)
        val missing = want.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun buildUi() {
        val box = Ui.page(this)
        // The status bar doubles as the way into the login and renewal screen.
        statusBar = Ui.text(this, "", 15f, 0xFFFFFFFF.toInt(), true).apply {
            setPadding(Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 10), Ui.dp(this@MainActivity, 12), Ui.dp(this@MainActivity, 10))
            setOnClickListener { startActivity(Intent(this@MainActivity, LoginActivity::class.java)) }
        }
        box.addView(statusBar)
        box.addView(Ui.title(this, "店面语音开单"))
        voiceBtn = Ui.button(this, VOICE_IDLE) { toggleVoice() }.apply { textSize = 24f; minimumHeight = Ui.dp(this@MainActivity, 96) }
        box.addView(voiceBtn)

        box.addView(Ui.label(this, "手输一行"))
        val line = Ui.row(this)
        typedInp = Ui.input(this, "例：白菜两斤三块", selectAll = false)
        line.addView(typedInp, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        line.addView(Ui.button(this, "加") {
            val t = typedInp.text.toString().trim()
            // Typed lines pass voice=false, so they never trigger auto-print. Empty input is
            // ignored and the field is cleared only after a line is applied.
            if (t.isNotEmpty()) { applyText(t, false); typedInp.setText("") }
        }.apply { layoutParams = LinearLayout.LayoutParams(Ui.dp(this@MainActivity, 72), LinearLayout.LayoutParams.WRAP_CONTENT).apply { leftMargin = Ui.dp(this@MainActivity, 8) } })
        box.addView(line)

        box.addView(Ui.label(this, "明细（点一行改，长按删）"))
        rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(rowsBox)
        totalLabel = Ui.text(this, "", 20f, Ui.INK, true).apply { gravity = Gravity.END }
        box.addView(totalLabel)

        box.addView(Ui.button(this, "打印", Ui.GREEN) { print() })
        box.addView(Ui.button(this, "撤销上一句", 0xFF6B7A99.toInt()) { undoLast() })
        box.addView(Ui.button(this, "挂起这单", 0xFF6B7A99.toInt()) { hold() })
        box.addView(Ui.button(this, "取回挂单", 0xFF6B7A99.toInt()) { pickHeld() })
        box.addView(Ui.button(this, "最近单", 0xFF6B7A99.toInt()) { pickRecent() })
        box.addView(Ui.button(this, "重打上一单", 0xFF6B7A99.toInt()) { reprint() })

        box.addView(Ui.label(this, "常用商品（点一下加一行）"))
        usedBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(usedBox)

        box.addView(Ui.button(this, "设置", 0xFF9AA5B8.toInt()) { startActivity(Intent(this, SettingsActivity::class.java)) })
        box.addView(Ui.button(this, "遇到问题？看这里", 0xFF9AA5B8.toInt()) { startActivity(Intent(this, HelpActivity::class.java)) })
        box.addView(Ui.versionFooter(this))
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(box) })
        render()
    }

    private fun refreshStatus() {
        val s = auth.stateNow()
        // The remaining days are shown only when known and above zero. An unusable state shows its
        // reason, or a default text, plus a hint to tap.
        statusBar.text = if (s.usable) "授权正常" + (s.remainDays?.takeIf { it > 0 }?.let { " · 剩 $it 天" } ?: "")
            else "${s.reason ?: "授权不可用"}　› 点这里登录/续费"
        statusBar.background = Ui.roundBg(this, if (s.usable) Ui.GREEN else Ui.RED, 10)
    }

    /** 到期等不可用状态只锁语音和打印：提示原因，返回 false。 */
    private fun unlocked(): Boolean {
        // Also refreshes the status bar when blocked, so the bar matches the reason in the toast.
        val s = auth.stateNow()
        if (!s.usable) { Ui.toast(this, s.reason ?: "授权不可用"); refreshStatus() }
        return s.usable
    }

    // ---- 语音：点一下开始，再点一下结束 ----
    private fun toggleVoice() {
        // A second tap stops recording. The recognized text then arrives through onFinal, which
        // resets the button and applies the text.
        if (listening) {
            listening = false; voiceBtn.text = "识别中…"
            SpeechEngine.stop(); return
        }
        if (!unlocked()) return
        listening = true; voiceBtn.text = "正在听…说完点一下"
        SpeechEngine.start(this, null,
            onFinal = { text -> runOnUiThread { voiceBtn.text = VOICE_IDLE; applyText(text, true) } },
            onError = { f -> runOnUiThread { listening = false; voiceBtn.text = VOICE_IDLE; Ui.toast(this, f.msg) } })
    }

    // ---- 一句话（语音或手输）→ 明细 ----
    private fun applyText(text: String, voice: Boolean) {
        // The snapshot for undo is taken after parsing but before any change, so each applied
        // sentence can be undone one step.
        val res = parser.parse(text)
        undo = rows to grand
        // For a restore sentence the base is the last printed order from "last_order", not the
        // rows on screen.
        val base = if (res.restore) rowsFromJson(store.get("last_order")) else rows
        // Merging happens only when the sentence produced rows and either append mode is on or it
        // is a restore.
        val merge = if (res.rows.isNotEmpty() && (store.appendMode() || res.restore)) mergeRows(base, res.rows) else null
        // Without a merge, a sentence with no rows keeps the base, and otherwise its rows replace
        // the current list. For example, with append off and rows [白菜], the line "土豆两斤" leaves
        // only the 土豆 row.
        var cur = merge?.rows ?: if (res.rows.isEmpty()) base else res.rows
        // Rows are flagged as negated by name match, so every row with a named dish is flagged.
        cur = cur.map { if (it.name in res.negated) it.copy(negated = true) else it }
        // Gifted rows are priced at 0 as a total. An unnamed gift applies to the last row in the
        // list.
        cur = cur.mapIndexed { i, r ->
            if (r.name in res.gifted || (res.giftUnnamed && i == cur.size - 1)) r.copy(price = 0.0, priceMode = "total", fromLast = false) else r
        }
        // 没报价的行：按上次成交价预填（蓝字「上次价」）
        cur = cur.map { r -> if (r.price != null) r else store.lastPriceOf(r.name)?.let { r.copy(price = it, priceMode = "unit", fromLast = true) } ?: r }
        // A grand total from the sentence wins. The old grand is kept only when the sentence added
        // no rows and was not a restore, and otherwise it is cleared because the rows changed.
        grand = res.grandTotal ?: if (res.rows.isEmpty() && !res.restore) grand else null
        rows = cur
        val notes = mutableListOf<String>()
        res.asked.forEach { n ->
            val u = store.usedOf(n)
            notes.add(if (store.lastPriceOf(n) != null) "$n 上次 ${money(u?.price)} 元${u?.unit?.let { "/$it" } ?: ""}" else "$n 还没卖过，没有上次价")
        }
        if (res.askUnnamed) notes.add("问哪样的价？说菜名加「多少钱」")
        (res.overwritten + merge?.overwritten.orEmpty()).forEach { notes.add("${it.name} 改价：${money(it.oldPrice)} → ${money(it.newPrice)}") }
        if (res.converted.isNotEmpty()) notes.add("${res.converted.joinToString("、")} 报的是总价，已折成单价")
        if (notes.isNotEmpty()) Ui.toast(this, notes.joinToString("\n"))
        render()
        // Auto-print applies only to voice input and only when the order is not empty.
        if (voice && store.autoPrint() && rows.isNotEmpty()) print()
    }

    /**
     * Undo is a single level. It restores the saved rows and grand, then clears the snapshot so a
     * second tap reports nothing to undo.
     */
    private fun undoLast() {
        val u = undo ?: run { Ui.toast(this, "没有可撤销的"); return }
        rows = u.first; grand = u.second; undo = null
        render()
    }

    // ---- 明细显示与编辑 ----
    private fun ticket(): Ticket = Ticket(
        shop = store.get("shop", "我的摊位"), phone = store.get("phone_display"),
        slogan = store.get("slogan").ifEmpty { "谢谢惠顾，欢迎再来！" },
        lines = rows.map { TicketLine(it.name, it.qty, it.unit, it.price, it.priceMode) },
        bigFont = store.bigFont(), grand = grand)

    /**
     * Builds a Ticket from the rows so line amounts and the total use the Ticket's arithmetic.
     * t.lines[i] lines up with rows[i] because the lines are mapped one to one.
     */
    private fun render() {
        rowsBox.removeAllViews()
        val t = ticket()
        rows.forEachIndexed { i, r ->
            val line = Ui.row(this).apply {
                setPadding(0, Ui.dp(this@MainActivity, 8), 0, Ui.dp(this@MainActivity, 8))
                // A negated row asks whether to drop it, and any other row opens the edit dialog.
                setOnClickListener { if (r.negated) askDrop(i) else editRow(i) }
                // Long-press deletes by index directly and does not save an undo snapshot.
                setOnLongClickListener { rows = rows.filterIndexed { k, _ -> k != i }; render(); true }
            }
            val color = if (r.negated) Ui.RED else Ui.INK
            // Columns narrower than weight 1.5 are right-aligned, so only the name column (weight
            // 2) stays left-aligned.
            fun cell(s: String, w: Float, c: Int = color) = line.addView(Ui.text(this, s, 17f, c).apply { if (w < 1.5f) gravity = Gravity.END },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, w))
            cell(r.name + if (r.negated) " 要删?" else "", 2f)
            cell(Ui.fmtQty(r.qty) + (r.unit ?: ""), 1f)
            // A price carried over from the last sale is tagged and drawn in the brand colour
            // unless the row is negated.
            cell(if (r.price == null) "待报价" else money(r.price) + if (r.fromLast) " 上次价" else "", 1.4f,
                if (r.fromLast && !r.negated) Ui.BRAND else color)
            cell(money(t.lineAmount(t.lines[i])), 1.2f)
            rowsBox.addView(line)
        }
        if (rows.isEmpty()) rowsBox.addView(Ui.text(this, "还没有明细：点上面的大按钮说一句，或手输一行", 14f, Ui.MUTED))
        // total returns the sum and a flag that is false when some line has no price, which adds
        // the unpriced note.
        val (sum, complete) = t.total()
        totalLabel.text = "合计 ${money(sum)} 元" + if (complete) "" else "（有行未报价）"
    }

    /**
     * Keeping the row clears its negated flag, and deleting removes it by index.
     */
    private fun askDrop(i: Int) {
        AlertDialog.Builder(this).setTitle("「${rows[i].name}」要删掉吗？")
            .setPositiveButton("删掉") { _, _ -> rows = rows.filterIndexed { k, _ -> k != i }; render() }
            .setNegativeButton("留着") { _, _ -> rows = rows.toMutableList().also { it[i] = it[i].copy(negated = false) }; render() }
            .show()
    }

    private fun editRow(i: Int) {
        val r = rows[i]
        val qty = Ui.input(this, "数量", numeric = true).apply { setText(Ui.fmtQty(r.qty)) }
        val unit = Ui.input(this, "单位").apply { setText(r.unit ?: "") }
        // The price label follows priceMode, showing total for "total" and unit for anything else.
        val price = Ui.input(this, if (r.priceMode == "total") "总价" else "单价", numeric = true).apply { setText(r.price?.let { Ui.fmtQty(it) } ?: "") }
        val pad = Ui.dp(this, 20)
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, pad / 2, pad, 0)
            addView(qty); addView(unit); addView(price)
        }
        AlertDialog.Builder(this).setTitle("改「${r.name}」").setView(wrap)
            .setPositiveButton("好") { _, _ ->
                val p = price.text.toString().toDoubleOrNull()
                // Any edit clears fromLast, so a price confirmed by hand is no longer shown as a
                // last-sale price. An unparsable quantity becomes null.
                rows = rows.toMutableList().also {
                    it[i] = r.copy(qty = qty.text.toString().toDoubleOrNull(), unit = unit.text.toString().trim().ifEmpty { null },
                        price = p, priceMode = if (p == null) null else r.priceMode ?: "unit", fromLast = false)
                }
                render()
            }
            .setNegativeButton("取消", null).show()
    }

    // ---- 常用商品 ----
    private fun renderUsed() {
        usedBox.removeAllViews()
        var line: LinearLayout? = null
        store.topUsed().forEachIndexed { k, u ->
            if (k % 3 == 0) line = Ui.row(this).also { usedBox.addView(it) }
            line!!.addView(Ui.button(this, u.name, 0xFF6B7A99.toInt()) { addUsed(u.name) }.apply { textSize = 16f },
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(4, 4, 4, 4) })
        }
        // line is still null only when topUsed returned nothing, which shows the hint instead.
        if (line == null) usedBox.addView(Ui.text(this, "打过几单后，常卖的菜会出现在这里", 14f, Ui.MUTED))
    }

    private fun addUsed(name: String) {
        // A name with no usage record is ignored. Otherwise an undo snapshot is taken and a row
        // with the stored quantity, unit and price is appended.
        val u = store.usedOf(name) ?: return
        undo = rows to grand
        rows = rows + ParsedRow(u.name, u.qty, u.unit, u.price, if (u.price == null) null else u.mode ?: "unit", false, u.name)
        render()
    }

    // ---- 挂单 / 最近单：明细统一存 ticketToJson 的 lines 数组 ----
    private fun linesJson(t: Ticket): String = JSONObject(ticketToJson(t)).getJSONArray("lines").toString()

    /**
     * An empty string or unparsable JSON gives an empty list. The array is wrapped in an object so
     * ticketFromJson can read its lines.
     */
    private fun rowsFromJson(s: String): List<ParsedRow> {
        if (s.isEmpty()) return emptyList()
        val t = runCatching { ticketFromJson(JSONObject().put("lines", JSONArray(s)).toString()) }.getOrNull() ?: return emptyList()
        return t.lines.map { ParsedRow(it.name, it.qty, it.unit, it.price, it.priceMode, false, it.name) }
    }

    /**
     * Loaded rows are appended to the current ones. A stored grand total is kept only when the
     * screen was empty. For example, a held order with grand 50 loaded onto two existing rows
     * leaves grand null.
     */
    private fun loadOrder(rowsJson: String, g: Double?) {
        undo = rows to grand
        grand = if (rows.isEmpty()) g else null
        rows = rows + rowsFromJson(rowsJson)
        render()
    }

    /**
     * Saves the lines, the grand total, the row count and the computed sum, then clears the order
     * and its undo snapshot.
     */
    private fun hold() {
        if (rows.isEmpty()) { Ui.toast(this, "这单还是空的"); return }
        val t = ticket()
        store.addHeld(linesJson(t), grand, rows.size, t.total().first)
        rows = emptyList(); grand = null; undo = null
        render(); Ui.toast(this, "已挂起，点「取回挂单」接着打")
    }

    /**
     * at is in seconds, so it is multiplied by 1000 for Date.
     */
    private fun orderLabel(at: Long, count: Int, amount: Double) =
        "${SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(at * 1000))}　$count 行　${money(amount)} 元"

    private fun pickHeld() {
        val held = store.listHeld()
        if (held.isEmpty()) { Ui.toast(this, "没有挂起的单"); return }
        // Each entry shows the grand total when one was set, else the computed amount.
        val items = held.map { orderLabel(it.at, it.count, it.grand ?: it.amount) }.toTypedArray()
        AlertDialog.Builder(this).setTitle("取回挂单").setItems(items) { _, which ->
            store.takeHeld(held[which].id)?.let { loadOrder(it.rowsJson, it.grand) }
        }.setNegativeButton("取消", null).show()
    }

    private fun pickRecent() {
        val recent = store.listRecent()
        if (recent.isEmpty()) { Ui.toast(this, "还没有打过单"); return }
        val items = recent.map { orderLabel(it.at, it.count, it.grand ?: it.amount) }.toTypedArray()
        AlertDialog.Builder(this).setTitle("最近单").setItems(items) { _, which ->
            loadOrder(recent[which].rowsJson, recent[which].grand)
        }.setNegativeButton("取消", null).show()
    }

    // ---- 打印 / 重打 ----
    private fun print() {
        if (!unlocked()) return
        if (rows.isEmpty()) { Ui.toast(this, "还没有明细"); return }
        val t = ticket()
        // All saving and clearing happens in the success callback, so a failed print leaves the
        // order on screen unchanged.
        send(escposBytes(t)) {
            val lines = linesJson(t)
            store.saveLastTicket(ticketToJson(t))
            // "last_order" holds the lines that a restore sentence later merges into.
            store.set("last_order", lines)
            // Each printed line's name, quantity, unit, price and mode is passed to bumpUsage.
            // renderUsed then redraws the frequent-item buttons.
            t.lines.forEach { store.bumpUsage(it.name, it.qty, it.unit, it.price, it.priceMode) }
            store.addRecent(lines, t.grand, t.lines.size, t.total().first)
            rows = emptyList(); grand = null; undo = null
            render(); renderUsed()
        }
    }

    private fun reprint() {
        if (!unlocked()) return
        // Reprints the last saved ticket with the reprint flag. The empty callback leaves the
        // current order untouched.
        val t = store.loadLastTicket()?.let { ticketFromJson(it) } ?: run { Ui.toast(this, "还没有可重打的单"); return }
        send(escposBytes(t.copy(reprint = true))) {}
    }

    private fun send(bytes: ByteArray, done: () -> Unit) = printer.print(bytes, null, object : BluetoothPrintService.Callback {
        override fun onPrinting() = Ui.toast(this@MainActivity, "打印中…")
        override fun onSuccess() { done(); Ui.toast(this@MainActivity, "已打印") }
        override fun onError(msg: String) {
            // Skips the dialog when the activity is closing, since it cannot be shown then.
            if (isFinishing) return
            AlertDialog.Builder(this@MainActivity).setTitle("没打出来").setMessage(msg)
                .setPositiveButton("去选打印机") { _, _ -> startActivity(Intent(this@MainActivity, SettingsActivity::class.java)) }
                .setNegativeButton("知道了", null).show()
        }
    })

    /**
     * VOICE_IDLE is the voice button's resting text, set again whenever listening ends.
     */
    companion object {
        const val VOICE_IDLE = "🎤 点一下，说一句"
    }
}
