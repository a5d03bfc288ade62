package com.elvano.vt.engine

/**
 * A row counts as a name-match target only through exact string equality on name.
 */
data class ParsedRow(
    val name: String,
    val qty: Double?,
    val unit: String?,
    val price: Double?,
    val priceMode: String?, // null when no price was given
    val guessed: Boolean,   // a guessed row is never a name-match target
    val raw: String,        // original line as typed
    val fromLast: Boolean = false, // name was a bare follow-up to an earlier entry
    val negated: Boolean = false,  // the line negates this name
)
