/*
 * Runs TicketParser over the vocabulary in src/main/assets/dict.json, read by a path relative to
 * the working directory, so the tests must run from the module folder. The cases cover spoken
 * quantities and units, unit versus total prices, grand totals, and the negate, ask, restore and
 * gift cues. They also cover how mergeRows folds a new sentence into existing rows and what it
 * counts while doing so.
 */
package com.elvano.vt.engine

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketParserTest {
    private val p = TicketParser(TicketParser.loadVocab(File("src/main/assets/dict.json").readText()))
    /**
     * single() fails unless the sentence yields exactly one row.
     */
    private fun one(s: String) = p.parse(s).rows.single()
    private fun row(name: String, qty: Double?, unit: String?, price: Double?, mode: String?) =
        ParsedRow(name, qty, unit, price, mode, false, name)

    @Test fun quantitiesAndUnits() {
        one("白菜两斤半").let { assertEquals(2.5, it.qty); assertEquals("斤", it.unit) }
        // The alias 洋芋 comes back as 土豆, and 公斤 is kept as 公斤 rather than turned into 斤.
        one("洋芋3公斤").let { assertEquals("土豆", it.name); assertEquals(3.0, it.qty); assertEquals("公斤", it.unit) }
        // 默认单位为「块」的豆腐：三块是数量，不是价钱
        one("豆腐三块").let { assertEquals(3.0, it.qty); assertEquals("块", it.unit); assertEquals(null, it.price) }
        // 十五、二十一 are whole quantities, not 十 with a price of 五 or 一
        assertEquals(listOf(15.0 to null, 21.0 to null, 15.0 to null),
            listOf("白菜十五斤", "白菜二十一斤", "豆腐十五块").map { one(it).let { r -> r.qty to r.price } })
        // 各 gives every listed item the same quantity.
        assertEquals(listOf(1.0, 1.0), p.parse("土豆香菜各一斤").rows.map { it.qty })
        // An unknown name is marked guessed and cut to 紫甘.
        one("紫甘蓝两斤").let { assertTrue(it.guessed); assertEquals("紫甘", it.name) }
    }

    @Test fun unitVersusTotalPriceAndConversion() {
        one("土豆3斤每斤2块").let { assertEquals(2.0, it.price); assertEquals("unit", it.priceMode) }
        one("西红柿三块五一斤").let { assertEquals(3.5, it.price); assertEquals("unit", it.priceMode) }
        one("白菜两斤六块").let { assertEquals(6.0, it.price); assertEquals("total", it.priceMode) }
        // 一 or 两 after 毛 is a count, not fen: 5毛 a bunch, 3块5毛 for two jin
        assertEquals(0.5, one("葱五毛一把").price)
        // 3块5毛 = 3.5 for 2 斤 gives a unit price of 3.5 / 2 = 1.75.
        one("白菜三块五毛两斤").let { assertEquals(2.0, it.qty); assertEquals(1.75, it.price) }
        // 六元三斤 is turned into a unit price, 6 / 3 = 2.0, and the item is listed in converted.
        val conv = p.parse("白菜六元三斤")
        assertEquals(listOf("白菜"), conv.converted)
        conv.rows.single().let { assertEquals(2.0, it.price); assertEquals("unit", it.priceMode) }
        // 只报菜名再报价：按单价
        one("白菜，三块").let { assertEquals(3.0, it.price); assertEquals("unit", it.priceMode) }
    }

    @Test fun grandTotal() {
        // 一共七块 sets grandTotal and adds no row of its own.
        val r = p.parse("白菜两斤三块，土豆一斤两块，一共七块")
        assertEquals(7.0, r.grandTotal)
        assertEquals(2, r.rows.size)
    }

    @Test fun negationAskRestoreGift() {
        // 不要了 marks the 土豆 row negated while the 白菜 row stays, and negated lists the name.
        p.parse("白菜一斤，土豆两斤，不要了，土豆").let { r ->
            assertEquals(listOf("土豆"), r.negated)
            assertEquals(listOf(false, true), r.rows.map { it.negated })
        }
        assertEquals(listOf("白菜"), p.parse("白菜多少钱").asked)
        assertTrue(p.parse("多少钱").askUnnamed)
        assertTrue(p.parse("老样子").restore)
        assertEquals(listOf("葱"), p.parse("送一把葱").gifted)
        assertTrue(p.parse("白菜两斤，送的").giftUnnamed)
    }

    @Test fun appendMergeFillsRepricesAndAdds() {
        // A row with only a price fills the price of the matching unpriced row: filled is 1 and
        // pending is 0.
        val priced = mergeRows(listOf(row("白菜", 2.0, "斤", null, null)), listOf(row("白菜", null, null, 3.0, "unit")))
        assertEquals(3.0, priced.rows.single().price); assertEquals(1, priced.filled); assertEquals(0, priced.pending)
        // A new total for an already priced row is reported as PriceOverwrite(name, old, new).
        val re = mergeRows(listOf(row("白菜", 2.0, "斤", 3.0, "total")), listOf(row("白菜", 2.0, "斤", 4.0, "total")))
        assertEquals(PriceOverwrite("白菜", 3.0, 4.0), re.overwritten.single())
        // A new name is appended, and its index, 1, is reported in landed.
        val added = mergeRows(listOf(row("白菜", 2.0, "斤", 3.0, "total")), listOf(row("土豆", 1.0, "斤", null, null)))
        assertEquals(listOf("白菜", "土豆"), added.rows.map { it.name }); assertEquals(listOf(1), added.landed)
        // 上次价预填的行，报了新价就悄悄改掉
        val last = mergeRows(listOf(row("白菜", 2.0, "斤", 3.0, "unit").copy(fromLast = true)), listOf(row("白菜", null, null, 4.0, "unit")))
        // A row prefilled from the last price takes the new price without adding an overwrite
        // entry.
        assertEquals(4.0, last.rows.single().price); assertTrue(last.overwritten.isEmpty())
    }
}
