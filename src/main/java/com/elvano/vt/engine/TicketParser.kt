package com.elvano.vt.engine

import org.json.JSONArray

/**
 * 语音 / 文本 → 票据行。
 *
 * 覆盖场景：
 * - 报总价且有量 → 折成单价，记入 converted
 * - 一共 / 总共 N 块 → grandTotal；悬空的价格、数量补到焦点行
 * - 否定词 不要了/去掉/… → negated
 * - 询价 多少钱 → asked
 * - 复原 老样子/照旧 → restore
 * - 赠送 送的/搭 → gifted
 * - 未知品名由字符特征猜 → guessed
 */
class TicketParser(vocab: List<VocabEntry>) {

    private val terms: Map<String, Pair<String, String>> = buildMap {
        for (e in vocab) if (e.name.isNotBlank()) {
            put(e.name, e.name to e.defaultUnit)
            // Alias keys are trimmed but names are not. If a key repeats, the later entry replaces
            // the earlier one.
            for (a in e.aliases) if (a.isNotBlank()) put(a.trim(), e.name to e.defaultUnit)
        }
    }
    /**
     * Longest keys first, so at each position marks() takes the longest term that matches.
     */
    private val sortedTerms = terms.keys.sortedByDescending { it.length }

    // ── 正则 ────────────
    companion object {
        // 单位表
        val UNITS = listOf(
            "公斤", "千克", "市斤", "斤", "两", "克", "把", "袋", "箱", "个", "件", "瓶", "盒", "扎",
            "份", "只", "条", "桶", "包", "筐", "板", "提", "串", "碗", "杯", "张", "朵", "根", "颗", "粒",
            "块", "卷", "盘", "捆", "罐", "听", "打", "双", "对", "片", "段", "摞", "堆", "篮",
        )
        // 长词优先（公斤 先于 斤）
        private val UNITS_SORTED = UNITS.sortedByDescending { it.length }
        private val UNIT_ALT = UNITS_SORTED.joinToString("|")
        // 数量：阿拉伯数或中文数，中文数可带 半 后缀
        private const val NUM = "(?:[0-9]+(?:\\.[0-9]+)?|[零一二两三四五六七八九十百]+半?|半)"
        // 数量与单位之间允许夹的一个杂字
        private const val NOISE = "[^0-9块元毛角钱五半斤两克公斤]"

        /**
         * One stray character may sit between number and unit, so 3多斤 reads as 3 斤.
         */
        private val RE_QTY = Regex("""($NUM)($NOISE)?($UNIT_ALT)(半)?""")
        private val RE_PER_UNIT = Regex("""每($UNIT_ALT)($NUM)(?:块|元)?([五5])?""")
        private val RE_PRICE_UNIT_HALF = Regex("""($NUM)(块|元)?五(?:([一])?($UNIT_ALT))""")
        private val RE_PRICE_UNIT_HALF_AR = Regex("""($NUM)(?:块|元)(?:五|5)一($UNIT_ALT)""")
        private val RE_PRICE_UNIT = Regex("""($NUM)(块|元)五?(?:([一])?($UNIT_ALT))""")
        // N块M毛一单位 → 单价
        private val RE_PRICE_UNIT_MAO = Regex("""($NUM)(?:块|元)([零一二两三四五六七八九0-9])(?:毛|角)(?:钱)?一($UNIT_ALT)""")
        private val RE_PRICE_EACH = Regex("""^($NUM)一($UNIT_ALT)$""")
        // N毛[M] → 总价（角、分）
        private val RE_PRICE_MAO = Regex("""(?<![块元])($NUM)(?:毛|角)(?:钱)?($NUM(?!$UNIT_ALT))?""")
        // N块M毛K → 总价（K 为分）
        private val RE_PRICE_TOTAL_MAO = Regex("""($NUM)(?:块|元)([零一二两三四五六七八九0-9])(?:毛|角)([零一二两三四五六七八九0-9])(?!$UNIT_ALT)""")
        /**
         * A trailing digit counts as jiao only when no unit follows it, so 3块5 gives 3.5.
         */
        private val RE_PRICE_TOTAL = Regex("""($NUM)(块|元)(?:([零一二两三四五六七八九0-9]|钱|整|半)(?!$UNIT_ALT))?""")
        private val RE_EACH = Regex("""各($NUM)($UNIT_ALT)""")
        // 否定
        private val RE_NEG = Regex("""(不要了?|别要|去掉|删掉|删除|划掉|取消|退掉|不作数)""")
        // 询价
        private val RE_ASK = Regex("""(多少钱|什么价|咋卖|怎么卖|多钱|啥价|几块钱?|几毛钱?)""")
        // 复原（照上次）
        private val RE_RESTORE = Regex("""(老样子|老规矩|照旧|照老样|跟昨天一样|和昨天一样|跟上次一样|和上次一样|还是老一套|老一套)""")
        // 赠送
        private val RE_GIFT = Regex("""(送的?|搭一?|饶|赠|白给|不要钱)""")
        // 否定悬空后的句子是否带数字
        private val RE_ANY_NUM = Regex("""[0-9零一二两三四五六七八九十百]""")
        // 口语填充词：先行删除
        private val RE_FILLER = Regex("""(再来|再上|再称|称一下|称称|然后|还有|另外|给我|来个|来一份|加个|加一份|帮我|麻烦|算一下|算算|谢谢|好的|可以|行吧|嗯)""")
        // 语句边界切分（标点 + 空白）
        private val RE_SPLIT = Regex("""[，。、,;；!！?？\s]+""")
        private val RE_ARABIC = Regex("""[0-9]+(\.[0-9]+)?""")

        /** JSON 词表 → VocabEntry 列表。 */
        fun loadVocab(json: String): List<VocabEntry> {
            val arr = JSONArray(json)
            return (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val al = ArrayList<String>()
                // aliases is optional. When it is absent, the list is empty.
                o.optJSONArray("aliases")?.let { ja -> for (k in 0 until ja.length()) al.add(ja.getString(k)) }
                // A missing defaultUnit becomes an empty string. row() turns an empty unit into null.
                VocabEntry(o.getString("name"), al, o.optString("defaultUnit"))
            }
        }
    }

    private val RE_GRAND = Regex("""^(?:一共|总共|共计|合计|一起|总价|共)[是]?[:：]?(.+)$""")

    // 单次 parse 的状态
    private var grand: Double? = null
    private var overwritten: MutableList<PriceOverwrite> = mutableListOf()
    private var negated: MutableList<String> = mutableListOf()
    private var negPending = false
    private var asked: MutableList<String> = mutableListOf()
    private var askUnnamed = false
    private var restore = false
    private var gifted: MutableList<String> = mutableListOf()
    private var giftUnnamed = false
    private var converted: MutableList<String> = mutableListOf()
    // 悬空价格/数量的落点行
    private var focus: Int? = null
    private var restated = false

    private data class Mark(val s: Int, val e: Int, val term: String)
    private data class Quattro<A, B, C, D>(val first: A, val second: B, val third: C, val fourth: D)

    data class ParseResult(
        val rows: List<ParsedRow>,
        val grandTotal: Double?,
        val overwritten: List<PriceOverwrite> = emptyList(),
        // 商品名（vocab 规范名）
        val negated: List<String> = emptyList(),
        val asked: List<String> = emptyList(),
        val askUnnamed: Boolean = false,
        val restore: Boolean = false,
        val gifted: List<String> = emptyList(),
        val giftUnnamed: Boolean = false,
        val converted: List<String> = emptyList(),
    )

    /** 把空格隔开的单字（汉字或数字）粘回一起，相邻两个阿拉伯数字不粘。
     *  文本不含空格时原样返回。 */
    private fun mergeCharSpaces(text: String): String {
        if (" " !in text) return text
        val out = ArrayList<String>()
        val buf = StringBuilder() // 待粘接的连续单字
        fun flush() { if (buf.isNotEmpty()) { out.add(buf.toString()); buf.setLength(0) } }
        for (tok in text.split(" ", "\t", "\n")) {
            if (tok.isEmpty()) continue
            // Any single CJK character from 一 to 龥 counts here, not only numerals.
            val isNum = tok.length == 1 && (tok[0] in '一'..'龥' || tok[0].isDigit())
            // Two single digits split by a space stay apart, so "3 5" stays "3 5", while "白 菜"
            // becomes "白菜".
            if (isNum && (buf.isEmpty() || !buf.last().isDigit() || !tok[0].isDigit())) buf.append(tok)
            else { flush(); if (isNum) buf.append(tok) else out.add(tok) }
        }
        flush()
        return out.joinToString(" ")
    }

    fun parseRows(text0: String?): List<ParsedRow> = parse(text0).rows

    /**
     * All per-parse state lives in fields, so concurrent parse calls on one instance share it.
     */
    fun parse(text0: String?): ParseResult {
        grand = null
        // The lists are replaced, not cleared. A ParseResult returned earlier keeps its own lists.
        overwritten = mutableListOf()
        negated = mutableListOf()
        negPending = false
        asked = mutableListOf()
        askUnnamed = false
        restore = false
        gifted = mutableListOf()
        giftUnnamed = false
        converted = mutableListOf()
        focus = null
        restated = false
        var rows = listOf<ParsedRow>()
        val s = (text0 ?: "").trim().lowercase()
        val t = RE_FILLER.replace(mergeCharSpaces(s), "")
        for (seg in RE_SPLIT.split(t).filter { it.isNotBlank() }) {
            // The checks run in a fixed order: ask, restore, gift, negation, then goods. A segment
            // stops at the first that matches, so 不要钱 counts as a gift even though it contains 不要.
            if (RE_ASK.containsMatchIn(seg)) {
                // 询价：有品名记入 asked，否则 askUnnamed
                val names = marks(seg).map { terms[it.term]!!.first }
                if (names.isNotEmpty()) asked.addAll(names) else askUnnamed = true
                continue
            }
            if (RE_RESTORE.containsMatchIn(seg)) {
                restore = true
                continue
            }
            if (RE_GIFT.containsMatchIn(seg)) {
                val names = marks(seg).map { terms[it.term]!!.first }
                if (names.isNotEmpty()) gifted.addAll(names) else giftUnnamed = true
                continue
            }
            // 否定：有品名记入 negated，否则等下一句补品名
            if (RE_NEG.containsMatchIn(seg)) {
                val names = marks(seg).map { terms[it.term]!!.first }
                if (names.isNotEmpty()) { negated.addAll(names); negPending = false }
                else negPending = true
                continue
            }
            val segMarks = marks(seg)
            if (segMarks.isEmpty()) {
                rows = orphan(seg, rows.toMutableList())
                continue
            }
            // 否定悬空：上一句否定未带品名，本句有品名且无数字 → 记入 negated
            if (negPending) {
                // A pending negation is used up by the next segment that has names. If that
                // segment has digits, it is parsed as goods instead.
                negPending = false
                if (!RE_ANY_NUM.containsMatchIn(seg)) {
                    negated.addAll(segMarks.map { terms[it.term]!!.first })
                    continue
                }
            }
            val segRows = goods(seg, segMarks)
            if (segRows.isNotEmpty()) {
                val res = mergeRows(rows, segRows)
                rows = res.rows
                overwritten.addAll(res.overwritten)
                focus = res.landed.last()
                // 重述：整段恰为一个品名
                restated = segMarks.size == 1 && segMarks[0].s == 0 && segMarks[0].e == seg.length
            }
        }
        // 已入账的否定品名：在行上打标记
        val named = rows.map { it.name }.toSet()
        val pinName = negated.filter { it in named }
        // Only negated names that already have a row get pinned.
        if (pinName.isNotEmpty()) rows = rows.map { if (it.name in pinName) it.copy(negated = true) else it }
        // distinct() keeps the order of first occurrence.
        return ParseResult(rows, grand, overwritten, negated.distinct(), asked.distinct(), askUnnamed, restore, gifted.distinct(), giftUnnamed, converted.distinct())
    }

    /** 从左到右标出品名，长词优先。 */
    private fun marks(seg: String): List<Mark> {
        val out = mutableListOf<Mark>()
        var i = 0
        while (i < seg.length) {
            // This scans every term at each position, so cost grows with segment length times
            // vocabulary size.
            val hit = sortedTerms.firstOrNull { seg.startsWith(it, i) }
            if (hit != null) {
                out.add(Mark(i, i + hit.length, hit))
                i += hit.length
            } else i++
        }
        return out
    }

    /** 悬空价格/数量的落点：焦点行，无有效焦点时取末行。 */
    private fun attach(rows: List<ParsedRow>): Int {
        // Returns -1 for empty rows. Callers check rows.isNotEmpty() first.
        val i = focus; return if (i != null && i in rows.indices) i else rows.size - 1
    }

    private fun orphan(seg: String, rows: MutableList<ParsedRow>): List<ParsedRow> {
        // 一共 N 块 → grandTotal
        RE_GRAND.matchEntire(seg)?.let { m ->
            val gp = parsePrice(m.groupValues[1], null)
            // Only totals are accepted. 一共三十 gives tail_total 30.0, and 一共三十块 gives total 30.
            if (gp != null && (gp.second == "total" || gp.second == "tail_total")) {
                grand = gp.first
                return rows
            }
        }
        val p = parsePrice(seg, null)
        if (p != null && p.second == "unit" && rows.isNotEmpty()) {
            // 悬空单价补到焦点行
            val t = attach(rows); val r = rows[t]
            rows[t] = r.copy(unit = r.unit ?: p.fourth, price = p.first, priceMode = "unit")
            fillOrphanQty(seg, p, rows, t)
            restated = false
        } else if (p != null && (p.second == "total" || p.second == "tail_total") && rows.isNotEmpty()) {
            // 悬空总价：已有数量且非重述时按总价，否则按单价
            val t = attach(rows); val r = rows[t]
            // If the previous segment was only a name (restated), a bare 10块 becomes a unit price.
            // If the focus row already has a quantity, it is a total.
            val mode = if (!restated && r.qty != null) "total" else "unit"
            rows[t] = r.copy(price = p.first, priceMode = mode)
            fillOrphanQty(seg, p, rows, t)
            restated = false
        } else {
            val q = parseQtyOnly(seg)
            // A quantity fills the target row only if that row has none yet. Otherwise the segment
            // falls through to guess().
            if (q != null && rows.isNotEmpty() && rows[attach(rows)].qty == null) {
                val t = attach(rows); val r = rows[t]
                rows[t] = r.copy(qty = q.first, unit = r.unit ?: q.second)
            } else guess(seg)?.let { rows.add(it); focus = rows.size - 1 }
        }
        return rows
    }

    /** 一句里有品名片段 → 每个品名各成一行（连句拆行）。 */
    private fun goods(seg: String, marks: List<Mark>): List<ParsedRow> {
        val out = mutableListOf<ParsedRow>()
        // 「各N单位」：多个品名共用同一数量
        RE_EACH.find(seg)?.takeIf { marks.size > 1 }?.let { em ->
            val q = numOf(em.groupValues[1])
            val u = em.groupValues[2]
            if (q != null) {
                for (m in marks) {
                    val (name, du) = terms[m.term]!!
                    out.add(row(name, q, u.ifEmpty { du }, null, null, seg))
                }
                return out
            }
        }
        val names = marks.map { terms[it.term]!! }
        val frags = marks.mapIndexed { i, m ->
            val nxt = marks.getOrNull(i + 1)?.s ?: seg.length
            seg.substring(m.e, nxt)
        }
        // 句首数量归首品
        val head = if (marks[0].s > 0) seg.substring(0, marks[0].s) else ""
        val headQty = if (head.isNotEmpty()) parseQtyOnly(head) else null
        // 句首单价归首品
        val headPr = if (head.isNotEmpty()) parsePrice(head, names[0].second)?.takeIf { it.second == "unit" } else null
        for (k in names.indices) {
            val (name, du) = names[k]
            var r = row(name, null, null, null, null, seg)
            val frag = frags[k].trim()
            val pr = parsePrice(frag, du)
            // The price span is cut out first, so its number and unit are not read as a quantity.
            val qtyFrag = if (pr != null) frag.substring(0, pr.third.first) + frag.substring(pr.third.last + 1) else frag
            val q = parseQtyOnly(qtyFrag)
            if (q != null) r = r.copy(qty = q.first, unit = q.second.ifEmpty { du })
            if (pr != null && (pr.second == "total" || pr.second == "unit")) {
                var mode = pr.second
                var value = pr.first
                val qty = r.qty
                // 片段开头即总价且有量：折成单价
                if (mode == "total" && qty != null && qty > 0 && value > 0 && pr.third.first == 0) {
                    val up = round2(value / qty)
                    if (up > 0) { converted.add(r.name); mode = "unit"; value = up }
                }
                // 有价无量：按单价
                if (mode == "total" && qty == null) mode = "unit"
                r = r.copy(price = value, priceMode = mode)
                if (mode == "unit" && pr.fourth != null && r.unit == null) r = r.copy(unit = pr.fourth)
            }
            out.add(r)
        }
        // A quantity before the first name overrides any quantity read from that name's fragment.
        if (headQty != null) {
            val r = out[0]
            out[0] = r.copy(qty = headQty.first, unit = headQty.second.ifEmpty { r.unit })
        }
        // A unit price before the first name is used only if the first row still has no price.
        if (headPr != null && out[0].price == null) out[0] = out[0].copy(unit = out[0].unit ?: headPr.fourth, price = headPr.first, priceMode = "unit")
        return out
    }

    /** 抽取数量和单位：后接钱字的「块」、块/元/五 之后的「一」都不算数量。 */
    private fun parseQtyOnly(frag0: String?): Triple<Double, String, IntRange>? {
        val frag = frag0?.trim() ?: return null
        if (frag.isEmpty()) return null
        for (m in RE_QTY.findAll(frag)) {
            val numS = m.groupValues[1]
            val unit = m.groupValues[3]
            val half = m.groupValues[4]
            val nxt = frag.getOrNull(m.range.last + 1)?.toString() ?: ""
            // A 块 match followed by 五, 钱, 整 or 元 is a price, so 三块五 is not read as a quantity.
            if (unit == "块" && nxt.isNotEmpty() && "五钱整元".contains(nxt)) continue
            // 块/元/五 之后的「一」属于价格
            val prev = frag.substring(0, m.range.first)
            // The 一 after 块, 元 or 五 means "per one" in a price, so 三块一斤 gives no quantity of 1.
            if (numS == "一" && (prev.endsWith("块") || prev.endsWith("元") || prev.endsWith("五"))) continue
            // A 半 suffix adds half, so 两斤半 gives 2.5. 半 alone stays 0.5.
            numOf(numS)?.let { d -> return Triple(if (numS != "半" && half == "半") d + 0.5 else d, unit, m.range) }
        }
        return null
    }

    /** 去掉价格片段后，从剩余文字给尚无数量的行补数量。 */
    private fun fillOrphanQty(seg: String, pr: Quattro<Double, String, IntRange, String?>, rows: MutableList<ParsedRow>, idx: Int? = null) {
        val t = idx ?: attach(rows)
        if (t !in rows.indices || rows[t].qty != null) return
        val s = seg.substring(0, pr.third.first) + seg.substring(pr.third.last + 1)
        parseQtyOnly(s)?.let { q -> val r = rows[t]; rows[t] = r.copy(qty = q.first, unit = r.unit ?: q.second) }
    }

    /** 解析价格：返回 (金额, "unit" / "total" / "tail_total", 匹配范围, 单位)。 */
    private fun parsePrice(frag0: String?, du: String?): Quattro<Double, String, IntRange, String?>? {
        val frag = frag0?.trim() ?: return null
        if (frag.isEmpty()) return null
        // 每单位
        RE_PER_UNIT.find(frag)?.let { m ->
            numOf(m.groupValues[2])?.let { d -> return Quattro(if (m.groupValues[3].isNotEmpty()) d + 0.5 else d, "unit", m.range, m.groupValues[1]) }
        }
        // N块M毛一单位
        RE_PRICE_UNIT_MAO.find(frag)?.let { m ->
            numOf(m.groupValues[1])?.let { d -> return Quattro(round2(jiao(m.groupValues[2]) + d), "unit", m.range, m.groupValues[3]) }
        }
        // N块五一单位
        RE_PRICE_UNIT_HALF_AR.find(frag)?.let { m ->
            if (m.groupValues[2] != "块" && m.groupValues[2] != "元") numOf(m.groupValues[1])?.let {
                    d -> return Quattro(0.5 + d, "unit", m.range, m.groupValues[2].takeIf { x -> x.isNotEmpty() })
            }
        }
        // With neither 块/元 nor 一, 十五斤 is a quantity, not a price.
        RE_PRICE_UNIT_HALF.find(frag)?.let { m ->
            if (m.groupValues[4] != "块" && m.groupValues[4] != "元" && (m.groupValues[2] + m.groupValues[3]).isNotEmpty()) {
                val head = m.groupValues[1]
                // 十五 / 百五：五是数字的一部分
                if (m.groupValues[2].isEmpty() && head.isNotEmpty() && head.last() in "十百") numOf(head + "五")?.let {
                        d -> return Quattro(d, "unit", m.range, m.groupValues[4].takeIf { x -> x.isNotEmpty() })
                }
                numOf(head)?.let { d -> return Quattro(0.5 + d, "unit", m.range, m.groupValues[4].takeIf { x -> x.isNotEmpty() }) }
            }
        }
        // N块[五][一]单位
        RE_PRICE_UNIT.find(frag)?.let { m ->
            if (m.groupValues[2].isNotEmpty() && m.groupValues[4].isNotEmpty()) {
                numOf(m.groupValues[1])?.let { d -> return Quattro(d, "unit", m.range, m.groupValues[4]) }
            }
        }
        RE_PRICE_EACH.matchEntire(frag)?.takeIf { it.groupValues[1].last() !in "十百零" }?.let { m -> numOf(m.groupValues[1])?.let { d -> return Quattro(d, "unit", m.range, m.groupValues[2]) } }
        // Example: 3块5毛2 gives 3 + 0.5 + 0.02 = 3.52.
        RE_PRICE_TOTAL_MAO.find(frag)?.let { m -> numOf(m.groupValues[1])?.let { d -> return Quattro(round2(jiao(m.groupValues[2]) + d + jiao(m.groupValues[3]) / 10.0), "total", m.range, null) } }
        // The lookbehind stops 3块5毛 from being read as 0.5. Here 5毛 gives 0.5, 5毛5 gives 0.55, and in 5毛一把 the 一 is a count.
        RE_PRICE_MAO.find(frag)?.let { m -> numOf(m.groupValues[1])?.let { d -> var v = d / 10.0; if (m.groupValues[2].isNotEmpty()) numOf(m.groupValues[2])?.let { v += it / 100.0 }; return Quattro(Math.round(v * 100) / 100.0, "total", m.range, null) } }
        RE_PRICE_TOTAL.find(frag)?.let { m ->
            // 默认单位为「块」的品名：N块 视作数量而非总价
            val isBlockQty = du == "块" && RE_PRICE_UNIT_HALF.find(frag).let { it == null || (it.groupValues[2] + it.groupValues[3]).isEmpty() }
            if (!isBlockQty) numOf(m.groupValues[1])?.let { d -> return Quattro(Math.round((d + jiao(m.groupValues[3])) * 100) / 100.0, "total", m.range, null) }
        }
        // 裸数 → 末尾总价
        if ((RE_ARABIC.matchEntire(frag) != null || isPureCnNum(frag)) && RE_QTY.matchEntire(frag) == null)
            numOf(frag)?.let { d -> return Quattro(d, "tail_total", frag.indices, null) }
        return null
    }

    private fun round2(v: Double): Double = Math.round(v * 100) / 100.0
    private fun jiao(ch: String): Double = when (ch) {
        "", "整", "钱" -> 0.0
        "半" -> 0.5
        else -> ch.toIntOrNull()?.let { it / 10.0 } ?: ChineseNum.parse(ch)?.let { it / 10.0 } ?: 0.0
    }

    private fun isPureCnNum(s: String): Boolean = s.isNotEmpty() && s.all { it in "零一二两三四五六七八九十百半" }

    private fun numOf(s: String): Double? = when {
        s == "半" -> 0.5
        RE_ARABIC.matchEntire(s) != null -> s.toDoubleOrNull()
        // 三半 gives 3.5. A lone 半 is caught by the first branch.
        s.endsWith("半") -> ChineseNum.parse(s.dropLast(1))?.let { if (s.length > 1) it + 0.5 else null }
        else -> ChineseNum.parse(s)?.toDouble()
    }

    /** 未知品名：去掉数字和单位后，取首个至少两字的片段的前两字。 */
    private fun guess(seg: String): ParsedRow? {
        // Numbers and units become separators, so 紫甘蓝两斤 gives 紫甘蓝 and then the name 紫甘.
        val cleaned = Regex("""($NUM)|($UNIT_ALT)""").replace(seg, "|")
        val hit = cleaned.split("|").map { it.trim() }.firstOrNull { it.length >= 2 }
        return hit?.let { row(it.take(2), null, null, null, null, seg, guessed = true) }
    }

    private fun row(name: String, qty: Double?, unit: String?, price: Double?, priceMode: String?,
                    raw: String, guessed: Boolean = false) = ParsedRow(
        name = name,
        qty = qty,
        unit = unit?.ifEmpty { null },
        price = price,
        priceMode = priceMode,
        guessed = guessed,
        raw = raw,
    )
}
