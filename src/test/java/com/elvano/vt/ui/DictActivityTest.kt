/*
 * Opens DictActivity and checks that the seeded dictionary is listed as name（aliases） · unit, and
 * that 添加 with no name only shows a toast. It also checks that a full entry grows the dictionary
 * in LocalStore by one and appears in the list, and that its 删 button takes it out again.
 */
package com.elvano.vt.ui

import android.widget.EditText
import com.elvano.vt.all
import com.elvano.vt.screen
import com.elvano.vt.store.LocalStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DictActivityTest {
    @Test fun listsSeedAddsRefusesEmptyAndRemoves() {
        val act = Robolectric.buildActivity(DictActivity::class.java).setup().get()
        val root = act.window.decorView
        assertTrue(root.screen().contains("土豆（洋芋、马铃薯） · 斤"))
        // Destructuring takes the first three EditTexts in view order as name, alias and unit.
        val (name, alias, unit) = root.all().filterIsInstance<EditText>()
        val before = LocalStore(act).loadDict().length()
        root.all().first { it is android.widget.Button && (it as android.widget.Button).text == "添加" }.performClick()
        assertEquals("菜名不能为空", ShadowToast.getTextOfLatestToast())
        name.setText("紫甘蓝"); alias.setText("紫包菜"); unit.setText("个")
        root.all().first { it is android.widget.Button && (it as android.widget.Button).text == "添加" }.performClick()
        assertEquals(before + 1, LocalStore(act).loadDict().length())
        assertTrue(root.screen().contains("紫甘蓝（紫包菜） · 个"))
        // The new entry is expected last in the list, so the last 删 button belongs to it.
        val del = root.all().filterIsInstance<android.widget.Button>().filter { it.text == "删" }.last()
        del.performClick()
        assertEquals(before, LocalStore(act).loadDict().length())
        assertFalse(root.screen().contains("紫甘蓝"))
    }
}
