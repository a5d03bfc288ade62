@file:JvmName("UiKt")

package com.elvano.vt.ui

// 点击输入框时是否应全选：未聚焦时总是全选；已聚焦时仅在已有选区时全选。
fun shouldSelectAllOnTap(hadFocus: Boolean, hadSelection: Boolean): Boolean {
    // Examples: (false, false) gives true; (true, false) gives false, keeping the caret; (true,
    // true) gives true.
    return !hadFocus || hadSelection
}
