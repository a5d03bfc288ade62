/*
 * Compares the installed version code with the one the server reports and offers a download dialog
 * when the server's is higher. prompt runs the request on a background thread and handles the
 * reply on the UI thread. In auto mode it runs at most once per 24 hours, using a stored
 * timestamp, and stays silent unless a newer, unskipped version exists.
 */
package com.elvano.vt.update

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.elvano.vt.auth.ApiClient
import com.elvano.vt.store.LocalStore
import com.elvano.vt.ui.Ui

/** 检查更新：向服务端要最新版本号，比本机新就提示下载。 */
object UpdateChecker {

    /**
     * Returns an empty string when the package info or its version name is unavailable.
     */
    fun currentName(ctx: Context): String =
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: ""

    /**
     * On API P and above the long version code is truncated to Int. Any failure yields 0, so any
     * positive server code then counts as newer.
     */
    fun currentCode(ctx: Context): Int = runCatching {
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt() else @Suppress("DEPRECATION") pi.versionCode
    }.getOrDefault(0)

    /** auto=true：启动时自动查，一天最多一次，没有新版（或这版已跳过）就不出声；false：手动查，结果都告诉用户。 */
    fun prompt(act: Activity, auto: Boolean) {
        val store = LocalStore(act)
        if (auto) {
            // The check time is in seconds, and 86400 is one day. The mark is written before the
            // request, so a failed request also waits a day.
            if (System.currentTimeMillis() / 1000 - store.lastUpdateCheck() < 86400) return
            store.markUpdateCheck()
        }
        Thread {
            // Any exception becomes null, which is handled below like a failed reply.
            val r = try { ApiClient.latestVersion() } catch (e: Exception) { null }
            act.runOnUiThread {
                // The activity may have closed while the request ran, so nothing is shown then.
                if (act.isFinishing) return@runOnUiThread
                if (r == null || !r.ok) {
                    if (!auto) Ui.toast(act, "检查更新失败：${r?.err ?: "网络不通"}")
                    return@runOnUiThread
                }
                val code = r.data.optInt("versionCode", 0)
                // Auto mode also ignores versions at or below the skipped one. For example, with 5
                // installed and 7 both offered and skipped, the auto check stays silent while a
                // manual check still offers 7.
                val newer = code > currentCode(act) && !(auto && code <= store.skippedVersion())
                if (!newer) { if (!auto) Ui.toast(act, "已是最新版"); return@runOnUiThread }
                // The url defaults to empty. If no app can open it, a toast shows the address.
                val url = r.data.optString("url", "")
                AlertDialog.Builder(act)
                    .setTitle("有新版本 ${r.data.optString("versionName")}")
                    .setMessage(r.data.optString("notes", "").ifEmpty { "建议更新到新版。" })
                    .setPositiveButton("去下载") { _, _ ->
                        runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                            .onFailure { Ui.toast(act, "打不开下载地址：$url") }
                    }
                    .setNeutralButton("跳过这版") { _, _ -> store.skipVersion(code) }
                    .setNegativeButton("以后再说", null)
                    .show()
            }
        }.start()
    }
}
