package com.elvano.vt.engine

/** 一行货物 */
data class TicketLine(
    val name: String,
    val qty: Double?,
    val unit: String?,
    val price: Double?,
    val priceMode: String?, // "unit"=单价·金额=数量×价；"total"=总价·金额=价
)
