/*
 * Records a row whose existing price was replaced by a different price.
 */
package com.elvano.vt.engine

data class PriceOverwrite(val name: String, val oldPrice: Double?, val newPrice: Double?)
