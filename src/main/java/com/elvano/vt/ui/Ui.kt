/*
 * Builds Android views in code with one shared palette and density-scaled spacing, so that screens
 * look alike. backPage installs a top bar, a divider and a scrolling body made by page as the
 * activity's content, then returns that body for callers to fill with the title, label, text,
 * input and button views. Every size passes through dp. The remaining functions format quantities
 * and version text and decide when a tap should select all text.
 */
package com.elvano.vt.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// 通用界面工具：给每页提供一致的样式。
object Ui {
    /**
     * Each colour is an ARGB literal with alpha FF. It is too large for Int, so toInt keeps the
     * same bit pattern as a negative Int.
     */
    const val BRAND = 0xFF2F6BFF.toInt()
    const val INK = 0xFF16203A.toInt()
    const val MUTED = 0xFF7B869C.toInt()
    const val LINE = 0xFFE7EBF3.toInt()
    const val GREEN = 0xFF16A34A.toInt()
    const val RED = 0xFFE5484D.toInt()

    fun page(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(ctx, 18), dp(ctx, 16), dp(ctx, 18), dp(ctx, 24))
        setBackgroundColor(0xFFF4F6FB.toInt())
        // 整页可点击，消费空白处的触点
        isClickable = true
    }

    // 带顶部返回条的页面：设为 Activity 的内容视图，返回可滚动的内容区。
    fun backPage(ctx: Activity, title: String): LinearLayout {
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF4F6FB.toInt()) }
        val bar = row(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xFFFFFFFF.toInt())
            setPadding(dp(ctx, 4), dp(ctx, 4), dp(ctx, 14), dp(ctx, 4))
            addView(TextView(ctx).apply {
                text = "‹ 返回"; textSize = 17f; setTextColor(BRAND); setTypeface(typeface, Typeface.BOLD)
                setPadding(dp(ctx, 10), dp(ctx, 14), dp(ctx, 16), dp(ctx, 14))
                // Tapping the back label finishes the activity, which has the same effect as the
                // system back action for this screen.
                setOnClickListener { ctx.finish() } })
            addView(TextView(ctx).apply { text = title; textSize = 19f; setTextColor(INK); setTypeface(typeface, Typeface.BOLD) })
        }
        root.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(View(ctx).apply { setBackgroundColor(LINE) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(ctx, 1)))
        // isFillViewport stretches a short body to the full visible height, so the page background
        // fills the screen.
        val scroll = android.widget.ScrollView(ctx).apply { isFillViewport = true }
        val body = page(ctx)
        scroll.addView(body)
        // A height of 0 with weight 1 gives the scroll view all the height left under the bar and
        // the 1dp divider.
        root.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // This replaces whatever content the activity had. The returned body is already attached,
        // so callers only add children to it.
        ctx.setContentView(root)
        return body
    }

    fun title(ctx: Context, text: String, size: Int = 22): TextView = TextView(ctx).apply {
        this.text = text; textSize = size.toFloat(); setTextColor(INK); setTypeface(typeface, Typeface.BOLD)
        setPadding(0, dp(ctx, 6), 0, dp(ctx, 10))
    }

    fun label(ctx: Context, text: String): TextView = TextView(ctx).apply {
        this.text = text; textSize = 15f; setTextColor(MUTED); setPadding(0, dp(ctx, 8), 0, dp(ctx, 4))
    }

    // 让输入框在获得焦点或被点击时全选内容。
    fun selectAllOnTap(e: EditText): EditText {
        e.setSelectAllOnFocus(true)  // 获得焦点时全选
        e.setOnClickListener { e.selectAll() }  // 已有焦点时点击也全选
        return e
    }

    fun input(ctx: Context, hint: String, numeric: Boolean = false, selectAll: Boolean = true): EditText {
        val e = if (selectAll) AllSelectEditText(ctx) else EditText(ctx)
        e.hint = hint; e.textSize = 18f; e.setTextColor(INK); e.setHintTextColor(MUTED)
        // This accepts digits and a decimal point. It does not set the signed flag.
        if (numeric) e.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        e.isSingleLine = true
        e.setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
        e.background = GradientDrawable().apply { cornerRadius = dp(ctx, 10).toFloat(); setColor(0xFFFBFCFE.toInt()); setStroke(dp(ctx, 1), LINE) }
        e.minimumHeight = dp(ctx, 48)
        if (selectAll) e.setSelectAllOnFocus(true)
        return e
    }

    fun button(ctx: Context, text: String, bg: Int = BRAND, onClick: (android.view.View) -> Unit): Button {
        val b = Button(ctx).apply {
            this.text = text; textSize = 18f; isAllCaps = false
            setTextColor(0xFFFFFFFF.toInt())
            setTypeface(typeface, Typeface.BOLD)
            background = roundBg(ctx, bg, 12)
            stateListAnimator = null  // 取消系统默认的阴影升降动画
            minimumHeight = dp(ctx, 50)
            setPadding(0, dp(ctx, 12), 0, dp(ctx, 12))
            setOnClickListener(onClick)
        }
        // These are LinearLayout params, so the button is meant to go into a LinearLayout parent,
        // 10dp below the previous child.
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        lp.topMargin = dp(ctx, 10)
        b.layoutParams = lp
        return b
    }

    fun roundBg(ctx: Context, color: Int, radiusDp: Int, strokeColor: Int = 0, strokeDp: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = dp(ctx, radiusDp).toFloat(); setColor(color)
            // The stroke is applied only when strokeDp > 0, so the default strokeColor of 0 is
            // never used.
            if (strokeDp > 0) setStroke(dp(ctx, strokeDp), strokeColor)
        }

    fun fmtQty(q: Double?): String =
        if (q == null) "" else (if (q == Math.floor(q) && !q.isInfinite()) "%.0f".format(q) else q.toString())

    fun text(ctx: Context, s: String, size: Float = 16f, color: Int = INK, bold: Boolean = false): TextView =
        TextView(ctx).apply {
            text = s; textSize = size; setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            setLineSpacing(dp(ctx, 2).toFloat(), 1f)
        }

    fun toast(ctx: Context, s: String) = Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

    // 版本名与版本号，经 PackageManager 读取，失败时返回空串。
    fun versionLabel(ctx: Context): String = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        // API 28 and later report the long version code. Older releases widen the deprecated int
        // code.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "版本 ${pi.versionName}（$code）"
    }.getOrDefault("")

    fun versionFooter(ctx: Context): TextView = TextView(ctx).apply {
        // If versionLabel returns "", the footer text begins with " · ".
        text = "${versionLabel(ctx)} · 语音在服务端识别，本机不存任何密钥"
        textSize = 12f; setTextColor(MUTED); gravity = Gravity.CENTER
        setPadding(0, dp(ctx, 18), 0, dp(ctx, 4))
    }

    /**
     * Multiplies by density and truncates. For example, at density 2.625, 18dp is 47.25, which
     * gives 47px.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    // 横向一行，子控件垂直居中。
    fun row(ctx: Context): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
}

// 点击输入框时是否应全选：未聚焦时总是全选；已聚焦时仅在已有选区时全选。
fun shouldSelectAllOnTap(hadFocus: Boolean, hadSelection: Boolean): Boolean {
    // For example, (false, false) gives true. (true, false) gives false, so a tap on an already
    // focused field without a selection only moves the caret.
    return !hadFocus || hadSelection
}
