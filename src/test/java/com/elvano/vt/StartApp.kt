package com.elvano.vt

import android.app.Activity
import android.widget.EditText
import com.elvano.vt.store.LocalStore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Start example, not one of the tests: launches the app's launcher activity under Robolectric with the
 * launcher intent, the server address setting pointed at the stand-in, and prints what the home screen shows.
 *   java stubs/ApiStub.java 8787 &
 *   mvn -q test -Dtest=StartApp -Dstub.url=http://localhost:8787 -Dline=白菜两斤三块
 * Without -Dstub.url it starts the stand-in itself on a free loopback port.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        LocalStore(app).set("server_url", System.getProperty("stub.url") ?: Stub.url)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val root = Robolectric.buildActivity(cls, launch).setup().get().window.decorView
        System.getProperty("line")?.let { root.all().filterIsInstance<EditText>().first().setText(it); root.tap("加") }
        waitFor(2000) { true }
        println("---- ${launch.component!!.className} (server ${com.elvano.vt.auth.ApiClient.baseUrl}) ----\n" + root.screen() + "\n----")
    }
}
