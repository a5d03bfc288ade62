/*
 * A screen for editing the dish dictionary in LocalStore. A form adds a name with an optional
 * alias and a default unit, and a list below shows each stored entry with a delete button. Every
 * add or delete re-reads the store and rebuilds the list through render, so the list on screen
 * matches what is stored.
 */
package com.elvano.vt.ui

import android.app.Activity
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import com.elvano.vt.store.LocalStore

/** 词库管理：菜名、别名、默认单位；识别与手输都按这里认菜名。 */
class DictActivity : Activity() {
    private lateinit var store: LocalStore
    private lateinit var nameInp: EditText
    private lateinit var aliasInp: EditText
    private lateinit var unitInp: EditText
    private lateinit var listBox: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        val box = Ui.backPage(this, "词库管理")
        box.addView(Ui.text(this, "老是听错的菜名加在这里；别名是同一样菜的别的叫法，比如「土豆」别名「洋芋」。", 13f, Ui.MUTED))
        box.addView(Ui.label(this, "菜名"))
        nameInp = Ui.input(this, "例：土豆"); box.addView(nameInp)
        box.addView(Ui.label(this, "别名（选填）"))
        aliasInp = Ui.input(this, "例：洋芋"); box.addView(aliasInp)
        box.addView(Ui.label(this, "默认单位"))
        // The unit field starts filled and is not cleared after an add, so a run of entries can
        // share one unit.
        unitInp = Ui.input(this, "例：斤").apply { setText("斤") }; box.addView(unitInp)
        box.addView(Ui.button(this, "添加") { add() })
        box.addView(Ui.label(this, "现有词条（点「删」去掉）"))
        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(listBox)
        render()
    }

    /**
     * An empty name is rejected with a toast before the store is touched. A false return from
     * addDictItem is reported as the name already existing, with an extra note when an alias was
     * typed.
     */
    private fun add() {
        val name = nameInp.text.toString().trim()
        if (name.isEmpty()) { Ui.toast(this, "菜名不能为空"); return }
        val alias = aliasInp.text.toString().trim()
        val added = store.addDictItem(name, alias, unitInp.text.toString().trim())
        Ui.toast(this, if (added) "已添加：$name" else "「$name」已在词库里${if (alias.isNotEmpty()) "，别名已补上" else ""}")
        // Only name and alias are cleared, so the chosen default unit stays for the next entry.
        nameInp.setText(""); aliasInp.setText("")
        render()
    }

    /**
     * Rebuilds the whole list from loadDict on each call instead of patching rows, so order and
     * content always follow the store.
     */
    private fun render() {
        listBox.removeAllViews()
        val arr = store.loadDict()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val name = o.optString("name")
            val al = o.optJSONArray("aliases")
            // A missing aliases array gives an empty string, which hides the bracketed alias part
            // below.
            val aliases = if (al == null) "" else (0 until al.length()).joinToString("、") { al.optString(it) }
            val line = Ui.row(this)
            // An empty defaultUnit is shown as a "no unit" placeholder.
            line.addView(Ui.text(this, name + (if (aliases.isNotEmpty()) "（$aliases）" else "") +
                " · ${o.optString("defaultUnit").ifEmpty { "无单位" }}"), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            line.addView(Ui.button(this, "删", Ui.RED) {
                // Deletion goes by name, then the list is rebuilt so the removed entry disappears.
                store.removeDictItem(name); Ui.toast(this, "已删除：$name"); render()
            }.apply { layoutParams = LinearLayout.LayoutParams(Ui.dp(this@DictActivity, 64), LinearLayout.LayoutParams.WRAP_CONTENT) })
            listBox.addView(line)
        }
    }
}
