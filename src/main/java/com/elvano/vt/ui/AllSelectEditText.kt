/*
 * An EditText that captures focus and selection state on touch-down and, on touch-up, calls
 * selectAll when shouldSelectAllOnTap accepts those captured values.
 */
package com.elvano.vt.ui

import android.content.Context
import android.view.MotionEvent
import android.widget.EditText

// 轻点即全选的输入框：按下时记下焦点与选区，抬起时由 shouldSelectAllOnTap 决定是否全选。
class AllSelectEditText(ctx: Context) : EditText(ctx) {
    private var hadFocus = false
    private var hadSelection = false

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Captured before super runs, since the default touch handling can itself move focus and
        // change the selection.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) { hadFocus = isFocused; hadSelection = hasSelection() }
        val r = super.onTouchEvent(ev)
        if (ev.actionMasked == MotionEvent.ACTION_UP && shouldSelectAllOnTap(hadFocus, hadSelection)) selectAll()
        return r
    }
}
