/*
 * Holds one receipt's data and derives its order number, line amounts and total, which escposBytes
 * prints.
 */
package com.elvano.vt.engine

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random

/** 一张小票的数据 */
data class Ticket(
    val shop: String,
    val phone: String = "",
    val slogan: String = "谢谢惠顾，欢迎再来！",
    val lines: List<TicketLine> = emptyList(),
    val payQr: ByteArray? = null,      // 收款码位图字节
    val now: Date = Date(),
    val bigFont: Boolean = false,
    val width: Int = ReceiptStyle.WIDTH,
    val grand: Double? = null,          // 改价整单总额；null → 按行金额求和
    val reprint: Boolean = false,       // 重打印标记，打印「＊ 补  打 ＊」
) {
    /**
     * Made once per instance from the HHmm of now plus a random 00–99. Because it is declared in
     * the body, equals ignores it and copy() makes a new one.
     */
    val orderNo: String = "V-" + SimpleDateFormat("HHmm", Locale.CHINA).format(now) +
        "%02d".format(Locale.CHINA, Random().nextInt(100))

    /** 单行金额：null = 不计入；单价 × 数量（两位小数）/ 总价直用 */
    fun lineAmount(ln: TicketLine): Double? {
        val p = ln.price ?: return null
        // Unit mode with qty 1.5 and price 4.0 gives 6.0; a null qty counts as 0.
        return when (ln.priceMode) {
            "unit" -> round2((ln.qty ?: 0.0) * p)
            "total" -> round2(p)
            else -> null
        }
    }

    /** 合计及是否所有行金额均已知；grand 给定则取其两位小数，标记为 true */
    fun total(): Pair<Double, Boolean> {
        grand?.let { return round2(it) to true }
        val amts = lines.map { lineAmount(it) }
        val known = amts.filterNotNull()
        // Amounts 6.0, null and 2.5 give (8.5, false).
        return round2(known.sum()) to (known.size == amts.size)
    }

    private fun round2(x: Double) = Math.round(x * 100) / 100.0
}
