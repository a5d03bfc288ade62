/*
 * Captures 16 kHz mono 16-bit microphone audio into an in-memory buffer on a background thread.
 * start opens an AudioRecord, resets the buffer and launches a loop that appends each read and
 * reports a 0..100 level. stop clears the running flag, waits briefly for the loop, releases the
 * recorder and returns the buffered bytes. The buffer is shared by the loop and stop, so both lock
 * on it.
 */
package com.elvano.vt.speech

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/**
 * 录音（PCM 16 位 / 16kHz / 单声道），零第三方依赖。
 *
 * 麦克风不可用时 start 返回 false，由调用方处理。
 */
class Recorder {

    companion object {
        const val RATE = 16000 // 16kHz
        const val MAX_SEC = 60 // 单次上限（秒），超出部分不再缓存
    }

    private var rec: AudioRecord? = null
    private var thread: Thread? = null
    /**
     * Volatile so the reading thread sees stop clear it and leaves its loop.
     */
    @Volatile private var running = false
    private val buf = ByteArrayOutputStream()

    /** 录音音量回调（0..100）；可选 */
    var onLevel: ((Int) -> Unit)? = null

    fun start(): Boolean {
        val minBuf = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT)
        // getMinBufferSize returns a negative error code when the device rejects this rate and
        // format, so start gives up before building a recorder.
        if (minBuf <= 0) return false
        val r = try {
            AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuf * 2, 8192)
            )
        } catch (e: Exception) {
            return false
        }
        // Construction can return an object that is not initialized; it is released here so its
        // native resources are not held.
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }
        rec = r
        buf.reset()
        running = true
        val t = Thread {
            val tmp = ByteArray(3200) // 100ms @16kHz 16bit mono
            try {
                r.startRecording()
                while (running) {
                    val n = r.read(tmp, 0, tmp.size)
                    if (n > 0) {
                        synchronized(buf) {
                            // The cap is 16000 × 2 bytes × 60 = 1,920,000 bytes; reads past it
                            // still drive the level callback but are not stored.
                            if (buf.size() < RATE * 2 * MAX_SEC) buf.write(tmp, 0, n)
                        }
                        // RMS → 0..100 音量
                        var sum = 0L
                        var i = 0
                        while (i + 1 < n) {
                            // Little-endian sample: the low byte is masked to unsigned and the
                            // high byte is sign-extended, so bytes 0x00, 0x80 give -32768.
                            val s = ((tmp[i].toInt() and 0xFF) or (tmp[i + 1].toInt() shl 8)).toLong()
                            sum += s * s; i += 2
                        }
                        val rms = Math.sqrt(sum.toDouble() / maxOf(1, n / 2))
                        // An RMS of 8000 or more reads 100; an RMS of 4000 gives 50.
                        val lvl = (rms / 8000.0 * 100).toInt().coerceIn(0, 100)
                        // Invoked on the recording thread, not the caller's.
                        onLevel?.invoke(lvl)
                    } else if (n < 0) break
                }
            } catch (_: Exception) {
            }
        }
        t.start()
        thread = t
        return true
    }

    /** 停止并返回已录的原始 PCM（16bit LE 单声道） */
    fun stop(): ByteArray {
        running = false
        try {
            // Waits at most 800 ms for the loop to end before the recorder is stopped and
            // released.
            thread?.join(800)
        } catch (_: InterruptedException) {
        }
        thread = null
        rec?.let {
            try {
                it.stop()
            } catch (_: Exception) {
            }
            it.release()
        }
        rec = null
        // Uses the writer's lock; the buffer keeps its bytes until the next start resets it.
        synchronized(buf) {
            return buf.toByteArray()
        }
    }

    fun cancel() {
        // Same as stop, with the returned audio discarded.
        stop()
    }
}
