/*
 * Builds the help screen in code. onCreate creates a LocalStore and a BluetoothPrintService, then
 * buildUi adds the FAQ entries, a diagnostics view and its buttons into the container that
 * Ui.backPage returns. diagText puts together a status snapshot from the store, AuthManager,
 * UpdateChecker, the print service, Build fields and ApiClient.baseUrl. That snapshot is built
 * when the page is built, when refresh is tapped and when copy is tapped.
 */
package com.elvano.vt.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.auth.AuthManager
import com.elvano.vt.print.BluetoothPrintService
import com.elvano.vt.store.LocalStore
import com.elvano.vt.update.UpdateChecker
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 帮助中心：常见问题 + 一键复制诊断信息 */
class HelpActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var printer: BluetoothPrintService
    /**
     * Assigned in buildUi before the copy and refresh buttons are added, so their click handlers
     * can always rewrite its text.
     */
    private lateinit var diagOut: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fields must be set before buildUi runs, because diagText and the support contact
        // lookup read them. Calling buildUi first would throw
        // UninitializedPropertyAccessException.
        store = LocalStore(this)
        printer = BluetoothPrintService(this)
        buildUi()
    }

    private fun buildUi() {
        val box = Ui.backPage(this, "遇到问题？先看这里")
        box.addView(
            Ui.text(this, "八成的问题下面都写了。看完还不行，把最下面的「诊断信息」复制发给我们。", 13f, Ui.MUTED)
        )

        faq(box,
            "① 点了打印，机器没出纸",
            "按这个顺序查，90% 是第一条：\n" +
            "1. 打印机开关是不是绿的（没电 / 自动关机最常见）；\n" +
            "2. 手机蓝牙有没有打开、离机器 1 米内；\n" +
            "3. 设置 → 打印机 →「从已配对设备里选」，重新选一次；\n" +
            "4. 选完点「测试打印」，出纸了就回首页再打。\n" +
            "提示「没选打印机」时，点提示里的「去选打印机」即可，不用自己翻设置。")

        faq(box,
            "② 说完了没反应 / 识别得不对",
            "· 说的时候离手机 20cm 左右，一次说 3–5 个菜最准；\n" +
            "· 说完**点一下**大按钮（不是按住），出现「识别中」才算收到；\n" +
            "· 网络不好会提示「网络不可用」，这时用「手输一行」，照样能开单能打；\n" +
            "· 菜名老是听错：设置 → 词库管理，把它加成词条（可以加别名，比如「土豆」别名「洋芋」）。")

        faq(box,
            "③ 提示「今日次数已用完」",
            "语音识别每天有额度（防滥用）。用完不影响做生意：\n" +
            "· 「手输一行」手动加行，明细、打印、常用商品都照常；\n" +
            "· 明天 0 点自动恢复；\n" +
            "· 想当天继续用语音，联系运营加量。")

        faq(box,
            "④ 提示到期 / 怎么续费",
            "到期后只锁「语音开单」和「打印」，词库和设置还能看。\n" +
            "· 首页最上面的状态条点一下，会进登录页续费；\n" +
            "· 有卡密：登录后「输卡密」直接续，立刻生效；\n" +
            "· 扫码付款：提交付款凭证后等运营审核，一般当天开通。")

        faq(box,
            "⑤ 明细价格不对 / 想去掉某一行",
            "· **点那一行**就能改数量、单位、单价（不用跳页面）；\n" +
            "· 蓝色标着「上次价」的价格，是系统按这个商品上次成交价预填的，对一下再打；\n" +
            "· 说过「不要了 / 删掉」的菜会标红写「要删?」，点它选删不删（删错了就点「留着」）；\n" +
            "· 长按整行 = 删掉这行；\n" +
            "· 说错了整句：点「撤销上一句」，只回滚刚才那句，前面说的一点不丢。")

        faq(box,
            "⑥ 一单没打完，后面客户要先结",
            "点「挂起这单」，明细整单存本机（最多 5 单）；\n" +
            "先把后面这单开完打完，回首页点「取回挂单」，选刚才那单接着打。")

        faq(box,
            "⑦ 换手机 / 重装 APP",
            "登录同一个手机号即可，词库与授权会跟着账号回来；\n" +
            "「常用商品」和「上次成交价」只存本机，换机后要重新积累几单（不影响开单）。\n" +
            "同一个账号建议只在一台手机上用（授权绑主力设备）。")

        box.addView(Ui.label(this, "复制诊断信息（发给运营，比描述快得多）"))
        // Computed once here, so later changes such as a granted permission or a newly chosen
        // printer only appear after refresh or copy.
        diagOut = Ui.text(this, diagText(), 12f, Ui.MUTED)
        box.addView(diagOut)
        box.addView(Ui.button(this, "复制诊断信息", Ui.BRAND) { copyDiag() })
        box.addView(Ui.button(this, "重新生成（刷新状态）", 0xFF6B7A99.toInt()) {
            diagOut.text = diagText()
        })

        // The stored value defaults to an empty string. When it is empty, a generic instruction is
        // shown; otherwise the stored contact is shown.
        val contact = store.get("support_contact", "")
        box.addView(
            Ui.text(
                this,
                if (contact.isEmpty()) "联系方式：把上面这段复制后，发给卖给你软件的那位运营。"
                else "联系方式：$contact",
                13f, Ui.MUTED
            )
        )
        box.addView(Ui.versionFooter(this))
    }

    /**
     * Each call appends a title (INK, 17sp) and then a body (MUTED, 14sp) to box, so the order of
     * the faq calls is the order on screen.
     */
    private fun faq(box: LinearLayout, title: String, body: String) {
        box.addView(Ui.text(this, title, 17f, Ui.INK, true))
        box.addView(Ui.text(this, body, 14f, Ui.MUTED))
    }

    private fun diagText(): String {
        val auth = AuthManager(store).stateNow()
        val ver = "v${UpdateChecker.currentName(this)} (${UpdateChecker.currentCode(this)})"
        val mac = printer.lastMac()
        // Permission is checked first, so a stored MAC is ignored when permission is missing. With
        // a name "X", the text reads "X / mac"; with no name, it reads "已选 / mac".
        val prn = when {
            !printer.hasPerm() -> "无蓝牙权限"
            mac.isEmpty() -> "未选打印机"
            else -> "${printer.lastName().ifEmpty { "已选" }} / $mac"
        }
        return buildString {
            append("【店面语音开单 诊断】\n")
            append("版本：$ver\n")
            append("机型：${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE}\n")
            // When usable, the text shows 可用. Otherwise it shows auth.reason, falling back to 不可用
            // when reason is null, because the else branch covers the whole elvis expression.
            append("授权：${auth.status}，${if (auth.usable) "可用" else auth.reason ?: "不可用"}")
            // Appended only when non-null, on the same line, before the newline that follows.
            auth.remainDays?.let { append("，剩 $it 天") }
            append('\n')
            append("打印机：$prn\n")
            append("挂单：${store.heldCount()} 单\n")
            append("识别服务：${ApiClient.baseUrl}\n")
            append("常用商品：${store.topUsed(99).size} 个\n")
            // Minute precision, formatted in the device's default time zone.
            append("时间：${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())}")
        }
    }

    private fun copyDiag() {
        val t = diagText()
        // The text is regenerated instead of reusing diagOut.text, and the view is updated first,
        // so the copied text matches what is on screen after the tap.
        diagOut.text = t
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData.newPlainText("诊断信息", t))
        Ui.toast(this, "已复制，粘贴发给运营即可")
    }
}
