/*
 * Converts a Chinese numeral string to an Int by scanning left to right, adding each completed
 * unit group to a total and holding the pending digit apart; any other character gives null.
 */
package com.elvano.vt.engine

object ChineseNum {
    private val DIGIT = mapOf(
        '零' to 0, '一' to 1, '二' to 2, '两' to 2, '三' to 3, '四' to 4,
        '五' to 5, '六' to 6, '七' to 7, '八' to 8, '九' to 9
    )

    /** Parse a Chinese numeral string. Returns null if it isn't fully numeric. */
    fun parse(s0: String): Int? {
        val s = s0.trim()
        if (s.isEmpty()) return null
        var total = 0
        var cur = 0
        for (ch in s) {
            when {
                DIGIT.containsKey(ch) -> cur = DIGIT[ch]!!
                // A unit with no digit before it counts as one, so 十二 gives 10 then 2, that is 12.
                ch == '十' -> { total += (if (cur == 0) 1 else cur) * 10; cur = 0 }
                ch == '百' -> { total += (if (cur == 0) 1 else cur) * 100; cur = 0 }
                ch == '千' -> { total += (if (cur == 0) 1 else cur) * 1000; cur = 0 }
                else -> return null
            }
        }
        // The trailing digit has no unit, as in 三百二十五, where 320 plus 5 gives 325.
        return total + cur
    }
}
