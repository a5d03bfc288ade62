/*
 * Renders a Ticket as GB18030 ESC/POS bytes for printing, and converts tickets to and from JSON
 * for a queue. cjkWidth counts characters above a code-point threshold as two columns. pad uses
 * that measure to fit text into columns, and escposBytes builds its rows from pad, money and
 * qtyText. The JSON form drops the QR bitmap, the time and the reprint flag.
 */
package com.elvano.vt.engine

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

/** 中文按双宽计算显示宽度 */
fun cjkWidth(s: String): Int = s.sumOf { if (it.code > 0x2e7f) 2 else 1 }

fun pad(s0: String?, width: Int, align: String = "left"): String {
    var s = s0 ?: ""
    // When the text is too wide, whole characters are kept while they fit, then the one-column
    // ellipsis is added. Example: width 6 turns 苹果香蕉梨 (10 columns) into 苹果… (5 columns), plus one
    // space of fill.
    if (cjkWidth(s) > width) {
        val sb = StringBuilder(); var d = 0
        for (ch in s) {
            val w = cjkWidth(ch.toString())
            if (d + w > width - 1) break   // 预留 1 位给 …
            sb.append(ch); d += w
        }
        s = "$sb…"
    }
    val d = cjkWidth(s)
    if (d >= width) return s
    val fill = " ".repeat(width - d)
    // Centering puts the odd extra space on the right. For example, width 32 with 5 columns of
    // text gives 13 spaces on the left and 14 on the right.
    return when (align) {
        "right" -> fill + s
        "center" -> " ".repeat((width - d) / 2) + s + " ".repeat(width - d - (width - d) / 2)
        else -> s + fill
    }
}

/**
 * A null value yields an empty cell, so pad still fills the column; any other value gets two
 * decimals.
 */
fun money(v: Double?): String = if (v == null) "" else "%.2f".format(Locale.CHINA, v)

fun qtyText(ln: TicketLine): String {
    // Whole quantities drop the decimal part, so 3.0 with unit 斤 prints 3斤, while 1.5 prints 1.5斤.
    val q = ln.qty?.let { if (it == floor(it)) it.toLong().toString() else it.toString() } ?: ""
    return q + (ln.unit ?: "")
}

private fun cmd(s: ByteArrayOutputStream, vararg bs: Int) { for (b in bs) s.write(b) }
private fun text(s: ByteArrayOutputStream, str: String) { s.write(str.toByteArray(Charset.forName("GB18030"))) }
private fun line(s: ByteArrayOutputStream, str: String) = text(s, str + "\r\n")
private fun padLn(s: ByteArrayOutputStream, str: String, w: Int, align: String = "left") = line(s, pad(str, w, align))
// ESC/POS 对齐与字号
private fun alignCmd(b: ByteArrayOutputStream, n: Int) = cmd(b, ReceiptStyle.ESC, 0x61, n)
private fun sizeCmd(b: ByteArrayOutputStream, n: Int) = cmd(b, ReceiptStyle.ESC, 0x21, n)

/** 生成 ESC/POS（GB18030）字节流，供蓝牙打印使用 */
fun escposBytes(t: Ticket): ByteArray {
    val b = ByteArrayOutputStream(); val W = t.width
    cmd(b, ReceiptStyle.ESC, 0x40)                       // ESC @ 初始化
    alignCmd(b, 1); padLn(b, t.shop, W, "center")
    if (t.phone.isNotEmpty()) padLn(b, "电话 ${t.phone}", W, "center")
    if (t.reprint) padLn(b, "＊ 补  打 ＊", W, "center")
    alignCmd(b, 0); line(b, "=".repeat(W))
    // ESC ! 0x30 doubles both width and height, so every character takes two columns and each line
    // below gets only W/2.
    if (t.bigFont) sizeCmd(b, 0x30)
    for (ln in t.lines) {
        if (t.bigFont) {
            // 大字：品名一行，数量与小计右对齐另起一行
            padLn(b, ln.name, W / 2)
            padLn(b, qtyText(ln) + "  " + money(t.lineAmount(ln)), W / 2, "right")
            continue
        }
        // Normal rows give the name W − 16 columns, the quantity 8 left-aligned columns and the
        // amount 8 right-aligned columns; with W at 32 the name gets 16.
        val nameW = W - 16
        line(b, pad(ln.name, nameW) +
            pad(qtyText(ln), 8) + pad(money(t.lineAmount(ln)), 8, "right"))
    }
    if (t.bigFont) sizeCmd(b, 0)
    line(b, "-".repeat(W))
    // Only the sum is used; the flag from total() that says whether every line had an amount is
    // not printed.
    val tot = t.total().first
    if (t.bigFont) sizeCmd(b, 0x10)
    // The count is the number of lines, not the sum of their quantities. ESC ! 0x10 only doubles
    // height here, so the full width W still applies.
    line(b, pad("合计： ${t.lines.size} 件", W - 8) + pad(money(tot), 8, "right"))
    if (t.bigFont) sizeCmd(b, 0)
    // payQr bytes are written raw after a GS v 0 raster-image header, so they must already be in
    // that bitmap format.
    t.payQr?.let { cmd(b, ReceiptStyle.GS, 0x76, 0x30, 0, 0, 2, 0, 2); b.write(it); line(b, "") }
    padLn(b, SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(t.now) + "  单号 ${t.orderNo}", W, "center")
    if (t.slogan.isNotEmpty()) padLn(b, t.slogan, W, "center")
    text(b, "\r\n\r\n\r\n")                              // 末尾走纸
    cmd(b, ReceiptStyle.ESC, 0x64, 0x02)                // ESC d 2 走纸 2 行
    return b.toByteArray()
}

// ---- 队列序列化（JSON）—— org.json 在 Android 自带 ----
fun ticketToJson(t: Ticket): String {
    val lines = JSONArray().apply {
        t.lines.forEach {
            put(JSONObject()
                .put("name", it.name).put("qty", it.qty ?: JSONObject.NULL)
                .put("unit", it.unit ?: JSONObject.NULL)
                .put("price", it.price ?: JSONObject.NULL)
                .put("priceMode", it.priceMode ?: JSONObject.NULL))
        }
    }
    return JSONObject()
        .put("shop", t.shop).put("phone", t.phone).put("slogan", t.slogan)
        .put("lines", lines).put("grand", t.grand ?: JSONObject.NULL)
        .put("bigFont", t.bigFont).put("width", t.width).toString()
}

fun ticketFromJson(s: String): Ticket? = try {
    val o = JSONObject(s)
    val arr = o.optJSONArray("lines") ?: JSONArray()
    val lines = buildList {
        for (i in 0 until arr.length()) {
            val l = arr.getJSONObject(i)
            // isNull is true for both absent and JSON-null keys, so either case becomes null;
            // empty unit or priceMode strings also become null.
            add(TicketLine(
                l.optString("name"),
                if (l.isNull("qty")) null else l.optDouble("qty"),
                if (l.isNull("unit")) null else l.optString("unit").takeIf { u -> u.isNotEmpty() },
                if (l.isNull("price")) null else l.optDouble("price"),
                if (l.isNull("priceMode")) null else l.optString("priceMode").takeIf { u -> u.isNotEmpty() }))
        }
    }
    // Missing fields get defaults, and a width of 0 or less falls back to ReceiptStyle.WIDTH; any
    // parse error makes the whole result null.
    Ticket(shop = o.optString("shop", "我的摊位"), phone = o.optString("phone", ""),
        slogan = o.optString("slogan", "谢谢惠顾，欢迎再来！"), lines = lines,
        grand = if (o.isNull("grand")) null else o.optDouble("grand"),
        bigFont = o.optBoolean("bigFont", false),
        width = if (o.optInt("width", ReceiptStyle.WIDTH) > 0) o.optInt("width", ReceiptStyle.WIDTH) else ReceiptStyle.WIDTH)
} catch (_: Exception) { null }
