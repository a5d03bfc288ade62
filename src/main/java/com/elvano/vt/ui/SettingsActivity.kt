/*
 * Builds the settings screen in code and edits values held in LocalStore: the receipt header,
 * phone, slogan, three print and recognition toggles, the server address and the chosen Bluetooth
 * printer. Text fields and toggles are only written back when save() runs, while the server
 * address and the printer take effect as soon as their dialogs are confirmed. onCreate creates the
 * store and printer service before buildUi, because the UI reads both while it is built. loadShare
 * then fetches referral data on a background thread and fills the ref* fields, which showShare and
 * shareTextOf read later.
 */
package com.elvano.vt.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.elvano.vt.auth.ApiClient
import com.elvano.vt.print.BluetoothPrintService
import com.elvano.vt.store.LocalStore
import com.elvano.vt.update.UpdateChecker

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 设置。 */
class SettingsActivity : Activity() {
    /**
     * Created in onCreate before buildUi, since every input is pre-filled from it and save()
     * writes back to it.
     */
    private lateinit var store: LocalStore
    private lateinit var printer: BluetoothPrintService
    private lateinit var shopInp: EditText
    private lateinit var autoSw: CompoundButton
    private lateinit var bigSw: CompoundButton
    private lateinit var appendSw: CompoundButton
    private lateinit var printerLabel: TextView
    private lateinit var serverLabel: TextView
    private lateinit var refLabel: TextView
    private lateinit var phoneInp: EditText
    private lateinit var sloganInp: EditText

    // 推荐码拉取结果（给弹窗用）
    private var refEligible = false
    /**
     * Stays empty until a successful shareInfo response sets it; while it is empty, showShare
     * shows the rules dialog instead of the share list.
     */
    private var refCode = ""
    /**
     * Falls back to 90 when the server omits rewardDays or sends a value of zero or less, so the
     * reward text never shows a non-positive day count.
     */
    private var refDays = 90
    /**
     * Replaced with a new list on every successful load, so repeated loads never duplicate reward
     * lines.
     */
    private var refLines: MutableList<String> = mutableListOf()
    /**
     * Server-supplied invite text; when empty, shareTextOf builds a local text from the shop name
     * and refCode instead.
     */
    private var refShareText = ""

    /**
     * loadShare must run after buildUi because it writes to refLabel, which buildUi creates.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        printer = BluetoothPrintService(this)
        buildUi()
        loadShare()
    }

    /**
     * Adds the views in display order to the page container from Ui.backPage. The lateinit fields
     * assigned here are later read by save(), loadShare and the dialog callbacks.
     */
    private fun buildUi() {
        val box = Ui.backPage(this, "设置")

        box.addView(Ui.label(this, "摊位抬头（打在小票第一行；默认取服务端登记的客户名称）"))
        // The field shows the stored shop name, or a fixed placeholder name when nothing is
        // stored; save() writes the same placeholder back if the field is left blank.
        shopInp = Ui.input(this, "例：招牌王大姐菜摊").apply { setText(store.get("shop", "我的摊位")) }
        box.addView(shopInp)

        box.addView(Ui.label(this, "电话（打在抬头下；默认取服务端登记的手机号）"))
        phoneInp = Ui.input(this, "选填").apply { setText(store.get("phone_display")) }
        box.addView(phoneInp)
        box.addView(Ui.text(this, "这两项每次联网校验会从服务端同步；在本机改了只存本机，不会改到服务端。",
            12f, Ui.MUTED))

        box.addView(Ui.label(this, "广告语"))
        sloganInp = Ui.input(this, "谢谢惠顾，欢迎再来！").apply { setText(store.get("slogan")) }
        box.addView(sloganInp)

        // The initial states come from the store's typed getters; save() writes them back as
        // "1"/"0" under auto_print, big_font and append_mode.
        autoSw = switch_("识别完自动打印（免确认直打）", store.autoPrint())
        bigSw = switch_("大字模式（行数自动减半）", store.bigFont())
        appendSw = switch_("多段累加：后一句接在前面，不冲掉已说的", store.appendMode())
        box.addView(autoSw); box.addView(bigSw); box.addView(appendSw)
        box.addView(Ui.text(this, "建议保持打开。关掉的话，每次说话都算一张新单，会把上一句的明细清掉（老版本行为）。",
            12f, Ui.MUTED))

        box.addView(Ui.label(this, "语音识别"))
        box.addView(Ui.text(this, "走运营方语音网关（无需本机配置 Key）；单日有额度，超额可手输开单。",
            13f, Ui.MUTED))

        // 推荐码/邀请好友：登录后才能看/分享
        box.addView(Ui.label(this, "邀请好友"))
        // Starts with a loading text and is overwritten by loadShare on the UI thread once the
        // request finishes or fails.
        refLabel = Ui.text(this, "读取中…", 14f, Ui.MUTED)
        box.addView(refLabel)
        box.addView(Ui.button(this, "我的推荐码 / 奖励明细", 0xFF6B7A99.toInt()) {
            showShare()
        })

        box.addView(Ui.label(this, "打印机（经典蓝牙，先在系统设置里配对）"))
        // Shows the text from currentName(); pickPrinter refreshes it after a printer is chosen.
        printerLabel = Ui.text(this, currentName(), 16f, Ui.INK, true)
        box.addView(printerLabel)
        box.addView(Ui.button(this, "从已配对设备里选") { pickPrinter() })
        box.addView(Ui.button(this, "测试打印", Ui.GREEN) {
            // The callback shows a short toast on success and a long toast with the service's
            // error message on failure.
            printer.testPrint(object : BluetoothPrintService.Callback {
                override fun onSuccess() = Toast.makeText(
                    this@SettingsActivity, "出纸成功", Toast.LENGTH_SHORT).show()
                override fun onError(msg: String) = Toast.makeText(
                    this@SettingsActivity, msg, Toast.LENGTH_LONG).show()
            })
        })

        box.addView(Ui.button(this, "词库管理", 0xFF6B7A99.toInt()) {
            startActivity(Intent(this, DictActivity::class.java))
        })

        // 服务器地址：日常不用动，联调/换环境时改这里；默认走线上地址。
        box.addView(Ui.label(this, "服务器地址"))
        // Reflects ApiClient.baseUrl rather than the stored value, so it shows the address
        // actually in use.
        serverLabel = Ui.text(this, serverDisplay(), 14f, Ui.MUTED)
        box.addView(serverLabel)
        box.addView(Ui.button(this, "切换服务器地址（测试用）", 0xFF6B7A99.toInt()) {
            editServer()
        })

        // 手动清空重打缓存
        box.addView(Ui.button(this, "清空重打缓存（打完即弃）", 0xFF9AA5B8.toInt()) {
            // Clears the reprint data at once, independent of the Save button, by dropping the
            // stored last ticket and blanking last_order.
            store.clearLastTicket()
            store.set("last_order", "")
            Toast.makeText(this, "已清空", Toast.LENGTH_SHORT).show()
        })

        box.addView(Ui.button(this, "保存设置", Ui.BRAND) { save() })

        // 版本与帮助
        box.addView(Ui.label(this, "版本与帮助"))
        box.addView(Ui.text(this, Ui.versionLabel(this), 14f, Ui.MUTED))
        box.addView(Ui.button(this, "检查更新", 0xFF6B7A99.toInt()) {
            UpdateChecker.prompt(this, false)
        })
        box.addView(Ui.button(this, "遇到问题？看这里（自助排障）", 0xFF6B7A99.toInt()) {
            startActivity(Intent(this, HelpActivity::class.java))
        })
        box.addView(Ui.versionFooter(this))
    }

    /**
     * Compares the live base URL with the built-in default address; any other value is labelled
     * custom and shown in full.
     */
    private fun serverDisplay(): String {
        val cur = ApiClient.baseUrl
        val isDefault = cur == ApiClient.DEFAULT_BASE
        return if (isDefault) "默认地址（出厂配置，无需改动）" else "自定义：$cur"
    }

    /**
     * Shows a one-line editor in a padded wrapper. Saving normalizes the input, persists it and
     * assigns ApiClient.baseUrl so later requests use it without a restart. Restoring the default
     * writes the built-in address to both places.
     */
    private fun editServer() {
        val inp = EditText(this).apply {
            // Pre-fills the stored address, or the built-in default when none is stored.
            setText(store.get("server_url", ApiClient.DEFAULT_BASE))
            hint = "例：http://192.168.1.5/ops 或 api.backend.example"
            textSize = 16f
            isSingleLine = true
            Ui.selectAllOnTap(this)   // 可编辑输入框：轻点选中全部，方便改整段网址
        }
        val pad = Ui.dp(this, 20)
        val wrap = android.widget.LinearLayout(this).apply {
            setPadding(pad, pad / 2, pad, 0)
            addView(inp)
        }
        AlertDialog.Builder(this)
            .setTitle("服务器地址")
            .setMessage("默认地址就是线上正式服务，日常不要动。测试联调时才填别的地址（IP 或域名都行，会自动补全）。")
            .setView(wrap)
            .setPositiveButton("保存并使用") { _, _ ->
                val url = normalizeServer(inp.text.toString())
                // Both the store and ApiClient are updated, so the choice holds for this session
                // and also stays in the store under server_url.
                store.set("server_url", url)
                ApiClient.baseUrl = url
                serverLabel.setText(serverDisplay())
                Ui.toast(this, "已切换：${if (url == ApiClient.DEFAULT_BASE) "默认地址" else url}")
            }
            .setNeutralButton("恢复默认") { _, _ ->
                store.set("server_url", ApiClient.DEFAULT_BASE)
                ApiClient.baseUrl = ApiClient.DEFAULT_BASE
                serverLabel.setText(serverDisplay())
                Ui.toast(this, "已恢复默认服务器")
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 用户手填的服务器地址容错化：补全 /ops、补 api.php、补协议（局域网走明文） */
    private fun normalizeServer(raw: String): String {
        var s = raw.trim()
        // Blank input means the built-in default address, so saving an emptied field restores it.
        if (s.isEmpty()) return ApiClient.DEFAULT_BASE
        if (!s.startsWith("http://") && !s.startsWith("https://")) {
            // 局域网地址（私网网段、localhost）默认明文，其余一律 https
            val host = s.substringBefore('/').substringBefore(':')
            val looksLocal = host.startsWith("192.168.") || host.startsWith("10.") ||
                host.startsWith("172.") || host == "localhost" || host.endsWith(".localhost")
            s = (if (looksLocal) "http://" else "https://") + s
        }
        // 正式域名明文访问自动升 https
        if (s.startsWith("http://api.backend.example")) s = "https://" + s.drop(7)
        // Drops any query string; the check starts above index 0, so a '?' at position 0 is not
        // stripped.
        val q = s.indexOf('?')
        if (q > 0) s = s.take(q)
        // Removes all trailing slashes first, so the suffix checks below add no doubled
        // separators.
        while (s.endsWith("/")) s = s.dropLast(1)
        // A path already ending in /api.php stays as is; one ending in /ops gets only /api.php;
        // anything else gets /ops/api.php added.
        if (!s.endsWith("/api.php")) s = if (s.endsWith("/ops")) "$s/api.php" else "$s/ops/api.php"
        return s
    }

    /**
     * Builds a full-width CheckBox returned as CompoundButton; the caller adds it to the page.
     */
    private fun switch_(label: String, checked: Boolean): CompoundButton {
        val cb = android.widget.CheckBox(this).apply {
            text = label; textSize = 17f; isChecked = checked
            setPadding(Ui.dp(this@SettingsActivity, 4), Ui.dp(this@SettingsActivity, 8),
                Ui.dp(this@SettingsActivity, 4), Ui.dp(this@SettingsActivity, 8))
            layoutParams = android.widget.LinearLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        return cb
    }

    /** 拉推荐码/奖励；失败就显示能显示的，不影响其它设置。 */
    private fun loadShare() {
        // Without a stored asr_token no request is made, and the ref* fields keep their defaults,
        // so showShare shows the rules dialog.
        val tk = store.get("asr_token")
        if (tk.isEmpty()) {                          // 未登录不请求
            refLabel.text = "登录后可查看推荐码"; return
        }
        // The network call runs off the main thread; every view update goes through runOnUiThread.
        Thread {
            try {
                val r = ApiClient.shareInfo(tk)
                runOnUiThread {
                    val d = r.data
                    // On a failed response the server's err text is shown if present, and the ref*
                    // fields are left unchanged.
                    if (!r.ok) {
                        refLabel.text = r.err ?: "推荐码暂时取不到"; return@runOnUiThread
                    }
                    refDays = if (d.optInt("rewardDays", 0) > 0) d.optInt("rewardDays", 90) else 90
                    refEligible = d.optBoolean("eligible", false)
                    refCode = d.optString("code", "")
                    refShareText = d.optString("shareText", "")
                    val arr = d.optJSONArray("rewards")
                    refLines = mutableListOf()
                    if (arr != null) for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        // "at" is taken as epoch seconds and multiplied by 1000 for Date; zero or
                        // a missing value gives an empty date column.
                        val at = o.optLong("at", 0L)
                        val when_ = if (at > 0L)
                            SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(at * 1000L)) else ""
                        refLines.add("${o.optString("to")}　+${o.optInt("days")} 天　$when_")
                    }
                    // The label wording and colour depend only on the server's eligible flag; the
                    // reward count is the number of parsed entries that were JSON objects.
                    refLabel.text = if (!refEligible) "试用期暂不支持邀请：转正后好友首次付费，你 +${refDays} 天"
                        else "我的推荐码 $refCode　已送成 ${refLines.size} 人（好友首次付费，你 +${refDays} 天）"
                    refLabel.setTextColor(if (refEligible) Ui.INK else Ui.MUTED)
                }
            } catch (e: Exception) {
                runOnUiThread { refLabel.text = "网络异常，稍后再看" }
            }
        }.start()
    }

    /** 分享给好友的落地话术：有服务端 shareText 就用它，否则本地拼。 */
    private fun shareTextOf(): String {
        if (refShareText.isNotEmpty()) return refShareText
        // With no server text and no code, the result is empty, which copyToClipboard turns into a
        // "nothing to copy" toast.
        if (refCode.isEmpty()) return ""
        // A stored shop name that is blank falls back to a short pronoun so the text still reads
        // as a sentence.
        val shop = store.get("shop", "我的摊位").ifEmpty { "我" }
        return "$shop 邀请你免费试用「店面语音开单」\n对着手机说话直接出小票，注册即送 7 天。\n\n邀请码 $refCode（注册页填在「邀请码」里）"
    }

    /** 邀请弹窗：已转正有码→分享/复制；未转正→说明规则（服务端判定，前端只如实展示）。 */
    private fun showShare() {
        // Both eligibility and a code are required; before loadShare finishes, or after it fails,
        // this takes the rules branch with the default 90 days.
        if (refEligible && refCode.isNotEmpty()) {
            val items = arrayOf("分享到微信", "复制邀请文案", "复制邀请码")
            AlertDialog.Builder(this)
                .setTitle("邀请好友 · 推荐码 $refCode")
                .setItems(items) { _, which ->
                    when (which) {
                        0 -> {
                            val text = shareTextOf()
                            // Sends plain text; the list entry is first aimed at one fixed app
                            // package.
                            val send = Intent(Intent.ACTION_SEND).apply {
                                type = "text/plain"
                                putExtra(Intent.EXTRA_TEXT, text)
                            }
                            try {   // 系统没装微信 → ActivityNotFound，捕获后走系统分享面板
                                // When that package is not installed, startActivity throws and the
                                // catch opens the system chooser with the same intent.
                                send.setPackage("com.tencent.mm")
                                startActivity(send)
                            } catch (e: Exception) {
                                startActivity(Intent.createChooser(send, "分享给好友"))
                            }
                        }
                        1 -> copyToClipboard("邀请文案", shareTextOf())
                        else -> copyToClipboard("邀请码", refCode)
                    }
                }
                .show()
        } else {
            val sb = StringBuilder("转正（付费开通）后才有推荐码。\n")
            sb.append("好友首次付费，你 +${refDays} 天，每年最多 4 次。\n")
            // Writes a placeholder when there are no rewards; otherwise each reward line follows
            // on its own bulleted line.
            sb.append("\n已到账奖励：").append(if (refLines.isEmpty()) "还没有" else "")
            refLines.forEach { sb.append("\n· ").append(it) }
            AlertDialog.Builder(this)
                .setTitle("邀请好友")
                .setMessage(sb.toString())
                .setPositiveButton("关闭", null)
                .show()
        }
    }

    private fun copyToClipboard(label: String, text: String) {
        // Empty text is reported by a toast and leaves the clipboard untouched.
        if (text.isEmpty()) { Ui.toast(this, "还没有可复制的内容"); return }
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Ui.toast(this, "已复制${if (label == "邀请码") " $text" else ""}")
    }

    private fun currentName(): String {
        // The permission check comes first so the printer service is never asked for a name
        // without Bluetooth permission.
        if (!printer.hasPerm()) return "未选择（先允许「附近的设备」权限）"
        val n = printer.lastName()
        return if (n.isEmpty()) "未选择（只有一台已配对打印机时会自动用它）" else n
    }

    private fun pickPrinter() {
        if (!printer.hasPerm()) {
            Ui.toast(this, BluetoothPrintService.PERM_MSG)
            return  // 权限缺失时绝不调系统（会抛 SecurityException 闪退）
        }
        // When no paired devices are found, the method shows a toast and stops before opening a
        // dialog.
        val devs = printer.pairedPrinters()
        if (devs.isEmpty()) {
            Ui.toast(this, "没有已配对的蓝牙设备，先去系统设置配对打印机")
            return
        }
        // Only devices whose spp flag is exactly false get the warning prefix; a null flag is
        // listed as a normal printer.
        val names = devs.map {
            val tag = if (it.spp == false) "⚠ 不是打印机（耳机/音箱？）" else ""
            (tag + "${it.name}\n${it.address}").trimStart('\n')
        }.toTypedArray()
        AlertDialog.Builder(this).setTitle("选择打印机").setItems(names) { _, which ->
            val d = devs[which]
            if (d.spp == false) {   // 不是打印机：选了注定打印失败，拦住并讲清
                Ui.toast(this, "「${d.name}」是耳机/音箱，选不了；请先在系统蓝牙里配对 58mm 打印机")
                return@setItems
            }
            // Only the device address is remembered; the label is rebuilt through currentName so
            // it shows the name the service now reports.
            printer.remember(d.address)
            printerLabel.text = currentName()
        }.show()
    }

    /**
     * Writes all field and toggle values to the store, then closes the screen; edits made without
     * pressing this button are not written.
     */
    private fun save() {
        // Text is trimmed before saving; a blank shop or slogan falls back to the same defaults
        // the inputs were pre-filled with, while the phone may stay empty.
        store.set("shop", shopInp.text.toString().trim().ifEmpty { "我的摊位" })
        store.set("phone_display", phoneInp.text.toString().trim())
        store.set("slogan", sloganInp.text.toString().trim().ifEmpty { "谢谢惠顾，欢迎再来！" })
        store.set("auto_print", if (autoSw.isChecked) "1" else "0")
        store.set("big_font", if (bigSw.isChecked) "1" else "0")
        store.set("append_mode", if (appendSw.isChecked) "1" else "0")
        Ui.toast(this, "已保存")
        finish()
    }
}
