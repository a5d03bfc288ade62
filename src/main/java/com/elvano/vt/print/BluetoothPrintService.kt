/*
 * Sends ESC/POS byte streams to a paired classic Bluetooth printer over an RFCOMM serial channel.
 * print guards printInner, which checks permission, adapter and power, and then resolves a target
 * address. It rejects a device whose known UUID list lacks the serial profile, then connects and
 * writes on a background thread. connect fills the socket and stream fields that sendBytes reads
 * and closeQuietly clears, so connect must run before sendBytes. Early errors reach the Callback
 * on the calling thread, while results after connecting are posted to the main looper, and a
 * successful address is saved for later prints.
 */
package com.elvano.vt.print

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.elvano.vt.engine.ReceiptStyle
import java.io.IOException
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.UUID

/** 经典蓝牙串口（SPP）打印服务。 */
class BluetoothPrintService(private val ctx: Context) {

    /**
     * Every method has an empty default, so callers override only what they need; onPrinting
     * always fires on the calling thread, just before the background work starts.
     */
    interface Callback {
        fun onSuccess() {}
        fun onPrinting() {}
        fun onError(msg: String) {}
    }
    /**
     * spp is null when the device's UUID list could not be read or is absent; pairedPrinters sorts
     * true entries first.
     */
    data class PrinterInfo(val name: String, val address: String, val spp: Boolean? = null)

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        const val IO_TIMEOUT_MS = 8000
        /** 权限缺失的统一友好话术。 */
        const val PERM_MSG = "缺少蓝牙权限：请在弹窗里允许「附近的设备」，或到手机设置里手动开启"
    }

    /**
     * Set together by connect and cleared together by closeQuietly.
     */
    private var socket: BluetoothSocket? = null
    private var out: OutputStream? = null
    private val main = Handler(Looper.getMainLooper())

    /**
     * Below Android 12 there is no runtime BLUETOOTH_CONNECT permission, so this is true there.
     */
    fun hasPerm(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    private fun adapter(): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun pairedPrinters(): List<PrinterInfo> {
        if (!hasPerm()) return emptyList()
        // Each Bluetooth access is wrapped so that a security exception or a missing service
        // yields an empty list instead of a crash.
        val a = runCatching { adapter() }.getOrNull() ?: return emptyList()
        val bonded = runCatching { a.bondedDevices }.getOrNull() ?: return emptyList()
        // 排除仅支持 BLE 的设备；读类型失败时保留
        return bonded.filter { runCatching { it.type != BluetoothDevice.DEVICE_TYPE_LE }.getOrDefault(true) }
            .mapNotNull {
                // Devices whose address cannot be read are dropped, since the address is what
                // print connects to.
                val addr = runCatching { it.address }.getOrDefault("")
                if (addr.isEmpty()) null
                else {
                    val nm = runCatching { it.name ?: "" }.getOrDefault("")
                    // The later sort is stable: [A(null), B(true), C(false)] becomes [B, A, C].
                    val spp = runCatching { it.uuids?.any { u -> u.uuid == SPP_UUID } }.getOrNull()
                    PrinterInfo(nm.ifEmpty { "未命名设备" }, addr, spp)
                }
            }
            .sortedByDescending { it.spp == true }
    }

    /**
     * Same preferences file and key that lastMac reads.
     */
    fun remember(mac: String) {
        ctx.getSharedPreferences("wb_vt_store", Context.MODE_PRIVATE)
            .edit().putString("printer_mac", mac).apply()
    }
    fun lastMac(): String =
        ctx.getSharedPreferences("wb_vt_store", Context.MODE_PRIVATE).getString("printer_mac", "") ?: ""

    /**
     * Gives "name（mac）" while the saved address is still paired, the bare address otherwise, and
     * an empty string when nothing is saved.
     */
    fun lastName(): String {
        val mac = lastMac()
        if (mac.isEmpty()) return ""
        val p = pairedPrinters().firstOrNull { it.address == mac }
        return if (p != null) "${p.name}（$mac）" else mac
    }

    /**
     * 打印一段 ESC/POS 字节流。任何异常（含 Throwable 级）都在这里兜住，转成 onError。
     */
    fun print(bytes: ByteArray, mac: String?, cb: Callback) {
        try {
            printInner(bytes, mac, cb)
        } catch (e: Throwable) {
            // 吞异常，不 rethrow
            cb.onError("打印失败：${e.message ?: e.javaClass.simpleName}（单子已保留，可重打）")
        }
    }

    private fun printInner(bytes: ByteArray, mac: String?, cb: Callback) {
        if (!hasPerm()) { cb.onError(PERM_MSG); return }
        val a = adapter() ?: run { cb.onError("这台手机没有蓝牙，无法打印"); return }
        if (!a.isEnabled) { cb.onError("蓝牙未开启，请先打开蓝牙"); return }
        // An explicit mac wins; an empty saved address becomes null so auto-pick runs, and
        // auto-pick succeeds only with exactly one paired device. The return inside let exits
        // printInner.
        val target = mac
            ?: lastMac().ifEmpty { null }
            ?: pairedPrinters().let {
                when {
                    it.isEmpty() -> { cb.onError("还没配对打印机：先到手机「设置 → 蓝牙」配对 58mm 打印机"); return }
                    it.size > 1 -> { cb.onError("有多台蓝牙设备，请先在「设置」里选打印机"); return }
                    else -> it[0].address
                }
            }
        // getRemoteDevice throws on a malformed address, which is reported here.
        val device = runCatching { a.getRemoteDevice(target) }
            .getOrElse { cb.onError("找不到打印机 $target"); return }
        val deviceUuids = try { device.uuids } catch (_: Throwable) { null }
        // A null UUID list does not block printing; only a known list without the serial profile
        // is rejected.
        if (deviceUuids != null && deviceUuids.none { it.uuid == SPP_UUID }) {
            val nm = try { device.name ?: target } catch (_: Throwable) { target }
            cb.onError("「$nm」不是打印机（它是耳机/音箱/手机，没有打印通道），请到「设置」里重新选")
            return
        }
        cb.onPrinting()
        // 先安全连接，失败再用 insecure 兜底
        Thread {
            // First attempt uses a secure RFCOMM socket; any failure (connect or write) falls
            // through to a single insecure retry, closing the first socket before reconnecting.
            // remember() runs only after bytes are flushed, so a failed print never overwrites the
            // saved printer. A finished print closes its link, so each print opens a fresh one.
            runCatching { connect(device, false); sendBytes(bytes); closeQuietly(); remember(device.address); main.post { cb.onSuccess() } }
                .onFailure {
                    runCatching { closeQuietly(); connect(device, true); sendBytes(bytes); closeQuietly(); remember(device.address); main.post { cb.onSuccess() } }
                        .onFailure { closeQuietly(); main.post { cb.onError(friendly(it)) } }
                }
        }.start()
    }

    /** 把底层异常译成人话。 */
    private fun friendly(e: Throwable): String {
        val m = e.message ?: ""
        val low = m.lowercase()
        // Matching uses the lowercased message, e.g. "Read failed, socket might closed or timeout"
        // hits the first branch before the empty-message check.
        return when {
            "read failed" in low || "socket might closed" in low || "timeout" in low ->
                "打印机没应答：①确认选的是打印机而不是耳机/手机 ②打印机已开机、有纸、蓝牙灯常亮 ③离手机近一点再试"
            "service discovery failed" in low ->
                "连不上打印通道：把打印机关开一次，再到手机蓝牙里点它重新配对"
            m.isEmpty() -> "打印失败：${e.javaClass.simpleName}（单子已保留，可重打）"
            else -> "打印失败：$m（单子已保留，可重打）"
        }
    }

    /** 阻塞连接；insecure=true 用 createInsecureRfcommSocketToServiceRecord 兜底绕开配对校验。 */
    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    private fun connect(device: BluetoothDevice, insecure: Boolean) {
        // An ongoing scan slows RFCOMM connects, so it is stopped first; failure here is ignored.
        runCatching { adapter()?.cancelDiscovery() }   // 连接前先停扫描
        val s = if (insecure) device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                else device.createRfcommSocketToServiceRecord(SPP_UUID)
        // Blocks until connected or failed; it runs only on the background thread started in
        // printInner.
        s.connect()
        socket = s
        out = s.outputStream
    }

    @Throws(IOException::class)
    private fun sendBytes(bytes: ByteArray) {
        // Throws if connect has not run or closeQuietly already cleared the stream, which pushes
        // the caller into its failure path.
        val o = out ?: throw IllegalStateException("未连接")
        o.write(bytes)
        o.flush()
    }

    fun testPrint(cb: Callback) {
        val sb = StringBuilder()
        sb.append("店面语音开单 · 打印机测试\n")
        sb.append("若这行字清楚，说明连接正常\n")
        sb.append("--------------------\n")
        // Text is encoded in GB18030 and interleaved with command bytes into one buffer.
        val body = sb.toString().toByteArray(Charset.forName("GB18030"))
        val b = ArrayList<Byte>()
        // Each Int is truncated to its low byte.
        fun cmd(vararg x: Int) = x.forEach { b.add(it.toByte()) }
        cmd(ReceiptStyle.ESC, 0x40)             // 初始化
        b.addAll(body.toList())
        cmd(ReceiptStyle.GS, 0x21, 0x11)        // 大字测试
        b.addAll("大字 OK\n".toByteArray(Charset.forName("GB18030")).toList())
        cmd(ReceiptStyle.GS, 0x21, 0x00)        // 恢复
        cmd(ReceiptStyle.ESC, 0x64, 0x02)       // 走纸
        // A null mac lets printInner use the saved or sole paired printer.
        print(b.toByteArray(), null, cb)
    }

    /**
     * Each close is guarded separately, so a failing stream close still closes the socket.
     */
    fun closeQuietly() {
        runCatching { out?.close() }
        runCatching { socket?.close() }
        out = null; socket = null
    }
}
