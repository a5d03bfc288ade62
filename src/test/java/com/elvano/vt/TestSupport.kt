package com.elvano.vt

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvano.vt.auth.ApiClient
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import stubs.ApiStub

/** The server stand-in on a free loopback port, reached the way the app reaches it: the server_url setting. */
object Stub {
    val server: HttpServer by lazy { ApiStub.start(0) }
    val url get() = "http://localhost:${server.address.port}/api.php"
    fun point(ctx: android.content.Context) {
        com.elvano.vt.store.LocalStore(ctx).set("server_url", url); ApiClient.baseUrl = url
    }
}

/** Runs the main looper until cond holds (background threads post their results there). */
fun waitFor(ms: Long = 8000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

fun View.all(): List<View> = listOf(this) + if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).all() } else emptyList()
fun View.texts(): List<String> = all().filterIsInstance<TextView>().map { it.text.toString() }
fun View.screen(): String = texts().joinToString("\n")
fun View.find(text: String): TextView = all().filterIsInstance<TextView>().first { it.text.toString() == text }
fun View.tap(text: String) { check(find(text).performClick()) }
fun android.app.AlertDialog.press(which: Int) { getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle() }
