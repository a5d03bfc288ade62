/*
 * Tests Ticket's line amounts and totals, the receipt bytes from escposBytes read back as GB18030
 * text, the pad helper, and the JSON round trip.
 */
package com.elvano.vt.engine

import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReceiptTest {
    /**
     * There is one line of each pricing kind: unit (2 × 1.5 gives 3.00), total (2.0 stays 2.0),
     * and unpriced (no amount).
     */
    private val lines = listOf(
        TicketLine("白菜", 2.0, "斤", 1.5, "unit"),
        TicketLine("土豆", 1.0, "斤", 2.0, "total"),
        TicketLine("葱", 1.0, "把", null, null))
    private fun text(t: Ticket) = String(escposBytes(t), Charset.forName("GB18030"))

    @Test fun amountsAndTotals() {
        val t = Ticket("摊", lines = lines)
        assertEquals(listOf(3.0, 2.0, null), lines.map { t.lineAmount(it) })
        // Without grand, the total is the sum 3.0 + 2.0 = 5.0 with flag false; a set grand of 9.0
        // is returned as is with flag true.
        assertEquals(5.0 to false, t.total())
        assertEquals(9.0 to true, t.copy(grand = 9.0).total())
    }

    @Test fun receiptBytes() {
        val b = escposBytes(Ticket("王大姐菜摊", phone = "138", lines = lines))
        assertEquals(listOf<Byte>(0x1B, 0x40), b.take(2))
        val s = text(Ticket("王大姐菜摊", phone = "138", lines = lines))
        assertTrue(s.contains("王大姐菜摊")); assertTrue(s.contains("电话 138"))
        assertTrue(s.contains("白菜" + " ".repeat(12) + "2斤" + " ".repeat(9) + "3.00"))
        // The count is the number of lines, three here, including the unpriced 葱.
        assertTrue(s.contains("合计： 3 件"))
        assertTrue(s.contains("5.00"))
        assertFalse(s.contains("补  打"))
        assertTrue(text(Ticket("摊", lines = lines, reprint = true)).contains("＊ 补  打 ＊"))
        // 大字模式：品名独占一行，宽度减半
        assertTrue(text(Ticket("摊", lines = lines, bigFont = true)).contains("白菜" + " ".repeat(12) + "\r\n"))
    }

    @Test fun padCutsWideText() {
        // Text wider than the width is cut and ends in …; "right" puts the padding before the
        // text.
        assertEquals("苹果…", pad("苹果香蕉", 5))
        assertEquals("  ab", pad("ab", 4, "right"))
    }

    @Test fun jsonRoundTrip() {
        val t = Ticket("摊", phone = "1", lines = lines, grand = 8.0, bigFont = true)
        val back = ticketFromJson(ticketToJson(t))!!
        assertEquals(t.lines, back.lines); assertEquals(8.0, back.grand); assertTrue(back.bigFont)
        // Input that is not JSON yields null, not an exception.
        assertEquals(null, ticketFromJson("not json"))
    }
}
