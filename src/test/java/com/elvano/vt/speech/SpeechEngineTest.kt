/*
 * Runs SpeechEngine against ApiStub's voice_asr, with the AudioRecord shadow fed by microphone.
 * speak starts recording and waits until the source has handed out the asked number of bytes. It
 * then taps stop and idles the main looper until either callback has fired.
 */
package com.elvano.vt.speech

import com.elvano.vt.Stub
import com.elvano.vt.store.LocalStore
import com.elvano.vt.waitFor
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import stubs.ApiStub

/** Feeds the microphone shadow: at speaking pace (100 ms a read), or all at once; counts the bytes it gave. */
val heard = AtomicLong()
/**
 * With realTime, each read sleeps len / 32 ms: 32 bytes per ms, or 32000 per second, which is the
 * 16 kHz 16-bit mono rate ApiStub assumes. A 3200-byte read therefore takes 100 ms.
 */
fun microphone(realTime: Boolean) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(b: ByteArray, off: Int, len: Int, blocking: Boolean): Int {
        if (realTime) Thread.sleep(len / 32L)
        heard.addAndGet(len.toLong())
        for (i in off until off + len) b[i] = (i * 7).toByte()
        return len
    }
})

@RunWith(RobolectricTestRunner::class)
class SpeechEngineTest {
    private val app = RuntimeEnvironment.getApplication()

    // voice_asr answers 401 when the token field is empty, so each test starts with a token set.
    @Before fun server() { Stub.point(app); LocalStore(app).set("asr_token", "tk") }

    /** Speaks until that many bytes were recorded, then taps stop. */
    private fun speak(bytes: Long): Any {
        val out = AtomicReference<Any>()
        heard.set(0)
        SpeechEngine.start(app, null, { out.set(it) }, { out.set(it) })
        // If start has already reported a result, there is nothing to stop. heard was reset before
        // start, so the count covers this recording only.
        if (out.get() == null) { while (heard.get() < bytes) Thread.sleep(10); SpeechEngine.stop() }
        waitFor { out.get() != null }
        return out.get()
    }

    @Test fun recordingComesBackAsTranscript() {
        microphone(true)
        // 16000 bytes is 0.5 s, above the 6400 bytes (0.2 s) that ApiStub requires.
        assertEquals(ApiStub.transcript, speak(16000))
    }

    @Test fun failKinds() {
        microphone(true)
        assertEquals(SpeechEngine.Kind.SHORT, (speak(0) as SpeechEngine.Fail).kind)
        microphone(false)   // over 60 s of audio at once: the server refuses it
        // 60 × 32000 + 3200 bytes is 60.1 s; read unpaced, it arrives at once and reaches
        // ApiStub's 60 s limit, giving LONG.
        assertEquals(SpeechEngine.Kind.LONG, (speak(60 * 32000L + 3200) as SpeechEngine.Fail).kind)
        LocalStore(app).set("asr_token", "")
        assertEquals(SpeechEngine.Kind.AUTH, (speak(0) as SpeechEngine.Fail).kind)
    }
}
