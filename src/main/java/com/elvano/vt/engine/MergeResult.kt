package com.elvano.vt.engine

/**
 * landed has one entry per incoming row, in incoming order, and each entry indexes rows.
 */
data class MergeResult(
    val rows: List<ParsedRow>,
    val filled: Int,            // incoming rows that filled in data on an existing row
    val unmatched: List<ParsedRow>,
    val pending: Int,            // rows still missing a price after this update
    val overwritten: List<PriceOverwrite> = emptyList(),
    /** landed[i] = index in rows where incoming row i ended up
     *  (matched existing index, newly appended index, or filled index). */
    val landed: List<Int> = emptyList(),
)
