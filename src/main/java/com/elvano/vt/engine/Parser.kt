package com.elvano.vt.engine

/**
 * Merge incoming rows into the existing list:
 *  - neither qty nor price: match the last same-name row (unless guessed), else add.
 *  - qty without price: set qty on the last same-name price-only row, else on an
 *    empty non-guessed one; else add.
 *  - price without qty: price the first un-priced same-name row, else the fromLast row,
 *    else reprice the last priced same-name row; else it is unmatched and added.
 *  - qty with price: update the price of a same-name row with equal qty; else add.
 */
fun mergeRows(existing: List<ParsedRow>, incoming: List<ParsedRow>): MergeResult {
    val out = existing.toMutableList()
    var filled = 0
    val unmatched = mutableListOf<ParsedRow>()
    val overwritten = mutableListOf<PriceOverwrite>()
    val landed = MutableList(incoming.size) { 0 }

    // Returns true only when the row had no price before, so callers count filled only for real
    // fills. Set silent to skip recording an overwrite.
    fun writePrice(idx: Int, inc: ParsedRow, silent: Boolean = false): Boolean {
        val old = out[idx]
        val wasEmpty = old.price == null
        if (!silent && !wasEmpty && !priceEq(old.price, inc.price)) {
            overwritten += PriceOverwrite(old.name, old.price, inc.price)
        }
        // An existing unit wins over the incoming one, priceMode defaults to "total", and the
        // fromLast marker is cleared once the row is priced.
        out[idx] = old.copy(
            unit = old.unit ?: inc.unit,
            price = inc.price, priceMode = inc.priceMode ?: "total", fromLast = false
        )
        return wasEmpty // true = filled a missing price
    }

    incoming.forEachIndexed { i, inc ->
        val name = inc.name
        when {
            // pure query / bare follow-up with neither qty nor price: name-match, else add
            inc.qty == null && inc.price == null -> {
                // Guessed incoming rows skip matching and are always appended.
                val idx = if (!inc.guessed) out.indexOfLast { it.name == name } else -1
                if (idx >= 0) landed[i] = idx else { out.add(inc); landed[i] = out.size - 1 }
            }
            // qty without price: set qty on a same-name price-only or empty row; else add
            inc.price == null -> {
                // First choice is a row that has a price but no qty, so a price given earlier gets
                // its qty. Empty rows are tried only after that.
                var idx = out.indexOfLast { it.name == name && it.price != null && it.qty == null }
                if (idx < 0) idx = out.indexOfLast { it.name == name && it.qty == null && it.price == null && !it.guessed }
                // filled counts qty fills here even though writePrice is not involved.
                if (idx >= 0) { out[idx] = out[idx].copy(qty = inc.qty, unit = out[idx].unit ?: inc.unit); filled++; landed[i] = idx }
                else { out.add(inc); landed[i] = out.size - 1 }
            }
            // price without qty: fill the first un-priced same-name row
            inc.qty == null -> {
                // This takes the first un-priced row, not the last, so pending rows fill in the
                // order they were entered.
                val idx = out.indexOfFirst { it.name == name && it.price == null }
                if (idx >= 0) {
                    if (writePrice(idx, inc)) filled++
                    landed[i] = idx
                } else {
                    // patch the fromLast placeholder whatever its price state, silently
                    val fi = out.indexOfFirst { it.name == name && it.fromLast }
                    // filled is counted even if the fromLast row already had a price, and no
                    // overwrite is recorded.
                    if (fi >= 0) { writePrice(fi, inc, silent = true); filled++; landed[i] = fi }
                    // reprice the last priced same-name row
                    else {
                        val pi = out.indexOfLast { it.name == name && it.price != null }
                        // A reprice never counts as filled, but it is recorded in overwritten when
                        // the value changes.
                        if (pi >= 0) { writePrice(pi, inc); landed[i] = pi }
                        else { unmatched += inc; out.add(inc); landed[i] = out.size - 1 }
                    }
                }
            }
            // qty with price: if a same-name+qty line already exists, UPDATE its price
            // instead of adding a duplicate
            else -> {
                // A null unit on either side matches any unit, while qty must be non-null and
                // equal within 1e-9.
                val idx = out.indexOfLast { it.name == name && qtyEq(it.qty, inc.qty) && (it.unit == null || inc.unit == null || it.unit == inc.unit) }
                if (idx >= 0) {
                    if (writePrice(idx, inc)) filled++
                    landed[i] = idx
                } else {
                    out.add(inc); landed[i] = out.size - 1
                }
            }
        }
    }
    // pending is recounted over all rows, including appended ones, rather than tracked
    // incrementally.
    return MergeResult(out, filled, unmatched, out.count { it.price == null }, overwritten, landed)
}

private fun qtyEq(a: Double?, b: Double?) =
    a != null && b != null && Math.abs(a - b) < 1e-9

// Prices are equal within a tiny absolute epsilon; a null price only equals null.
private fun priceEq(a: Double?, b: Double?): Boolean {
    if (a == null || b == null) return a == b
    return Math.abs(a - b) < 1e-9
}
