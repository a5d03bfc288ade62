package com.elvano.vt.engine

/** ESC/POS 指令字节与小票宽度常量 */
object ReceiptStyle {
    /**
     * Prefix bytes for ESC/POS commands.
     */
    const val ESC = 0x1B
    const val GS = 0x1D

    /** 常规宽度 */
    const val WIDTH = 32

    /** 宽度上限 */
    const val WIDTH_MAX = 48
}
