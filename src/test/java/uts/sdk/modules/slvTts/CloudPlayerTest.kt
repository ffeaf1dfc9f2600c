/*
 * Tests CloudPlayer through the slvTts exports against a local HttpServer that serves WAV and raw
 * PCM files from a map. File name prefixes change how the server answers. slow delays the reply so
 * pause or stop can land mid-download, and gate holds back each body's last byte until eight
 * downloads are waiting. An AudioTrack listener collects every written byte and its sample rate,
 * so tests compare exact PCM and read progress through stateJson.
 */
package uts.sdk.modules.slvTts

import android.media.AudioManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class CloudPlayerTest {
    /**
     * Handler threads read this map while a test may still add files (late.wav), hence a
     * concurrent map.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * Port 0 lets the OS choose a free port; url() reads it back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val written = ByteArrayOutputStream()
    private val rates = mutableListOf<Int>()
    /**
     * The count of 8 matches the eight gate files, so all their downloads release together.
     */
    private val gate = CountDownLatch(8)
    private val pool = Executors.newCachedThreadPool()

    @Before
    fun setUp() {
        server.createContext("/") { ex ->
            val name = ex.requestURI.path.removePrefix("/")
            if (name.startsWith("slow")) Thread.sleep(400)
            val body = files[name]
            // A length of -1 sends no body, which is how a missing file becomes a bare 404.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            if (name.startsWith("gate")) {
                // All but the last byte, so that every download ends at the same moment.
                ex.responseBody.write(body, 0, body!!.size - 1)
                ex.responseBody.flush()
                gate.countDown()
                // Waits up to 5 s for the other gate downloads, then sends the final byte.
                gate.await(5, TimeUnit.SECONDS)
                ex.responseBody.write(body, body.size - 1, 1)
            } else {
                body?.let { ex.responseBody.write(it) }
            }
            ex.close()
        }
        server.executor = pool
        server.start()
        ShadowAudioTrack.addAudioDataListener { _, data, format ->
            synchronized(written) {
                written.write(data)
                // Records the sample rate of every write, so a test can check that all writes used
                // the WAV header's rate.
                rates.add(format.sampleRate)
            }
        }
        assertEquals("", init())
    }

    @After
    fun tearDown() {
        stop()
        server.stop(0)
        pool.shutdown()
    }

    @Test
    fun playWritesTheWavPcmAtItsRateAndThenReportsIdle() {
        // 1200 samples of 16 bits give 2400 bytes of PCM.
        val pcm = samples(1200, 1)
        files["a.wav"] = wav(pcm, 22050, 1)
        assertEquals("无上下文", CloudPlayer.init(null))
        // A blank URL is rejected at once with an error text, for play and for prepareNext alike.
        assertEquals("空地址", play(" ", 1.1, 0))
        assertEquals("空地址", prepareNext("", 1.1, 1))
        assertEquals("", play(url("a.wav"), 1.1, 0))
        assertTrue(isPlaying())
        await { !isPlaying() }
        assertArrayEquals(pcm, bytes())
        assertEquals(setOf(22050), synchronized(written) { rates.toSet() })
        val state = JSONObject(stateJson())
        assertFalse(state.getBoolean("playing"))
        assertFalse(state.getBoolean("writing"))
        assertEquals("", state.getString("last_error"))
        assertEquals(0, state.getInt("queued"))
        assertEquals(0, state.getInt("in_flight"))
        // Playing index 0 moves next_index to 1.
        assertEquals(1, state.getInt("next_index"))
    }

    @Test
    fun queuedChunksAreWrittenOnceInIndexOrder() {
        val first = samples(800, 1)
        val second = samples(600, 2)
        val raw = samples(400, 3)
        files["slow0.wav"] = wav(first, 16000, 1)
        files["b.wav"] = wav(second, 16000, 1)
        files["c.pcm"] = raw
        assertEquals("", play(url("slow0.wav"), 1.0, 0))
        assertEquals("", prepareNext(url("b.wav"), 1.0, 1))
        // A duplicate prepareNext for index 1 still returns "", but its bytes are written once.
        assertEquals("", prepareNext(url("b.wav"), 1.0, 1))
        assertEquals("", prepareNext(url("c.pcm"), 1.0, 2))
        await { JSONObject(stateJson()).getInt("next_index") == 3 && !isPlaying() }
        assertArrayEquals(first + second + raw, bytes())

        // Downloads that finish together, with no writer running, start one writer between them.
        stop()
        // Waits for the old writer thread to end so the count below starts from zero.
        await { writers() == 0 }
        val chunks = (0 until 8).map { samples(200, it + 1) }
        chunks.forEachIndexed { i, pcm -> files["gate$i.wav"] = wav(pcm, 16000, 1) }
        // Indices start again at 0 after stop; next_index reaching 8 shows that every chunk was
        // written.
        chunks.indices.forEach { assertEquals("", prepareNext(url("gate$it.wav"), 1.0, it)) }
        var most = 0
        await {
            most = maxOf(most, writers())
            JSONObject(stateJson()).getInt("next_index") == 8 && !isPlaying()
        }
        // Eight downloads finishing together started at most one slv-pcm-write thread.
        assertEquals(1, most)
        assertArrayEquals(first + second + raw + chunks.reduce(ByteArray::plus), bytes())
    }

    @Test
    fun pauseHoldsTheChunkAndResumeWritesIt() {
        val pcm = samples(500, 4)
        files["slow1.wav"] = wav(pcm, 16000, 1)
        assertEquals("", play(url("slow1.wav"), 1.0, 0))
        assertEquals("", pause())
        // pause lands before the slow download ends, so the chunk waits in the queue and nothing
        // reaches AudioTrack.
        await { JSONObject(stateJson()).getInt("queued") == 1 }
        assertFalse(isPlaying())
        assertFalse(JSONObject(stateJson()).getBoolean("writing"))
        assertEquals(0, bytes().size)
        assertEquals("", resume())
        await { !isPlaying() }
        assertArrayEquals(pcm, bytes())
    }

    @Test
    fun stopClearsTheQueueAndAbandonsFocus() {
        files["slow2.wav"] = wav(samples(500, 5), 16000, 1)
        assertEquals("", play(url("slow2.wav"), 1.0, 0))
        pause()
        // Waits until the download has finished and is queued, so stop has to clear a real queued
        // chunk.
        await { JSONObject(stateJson()).let { it.getInt("queued") == 1 && it.getInt("in_flight") == 0 } }
        assertEquals("", stop())
        assertFalse(isPlaying())
        assertEquals(0, JSONObject(stateJson()).getInt("queued"))
        assertNotNull(shadowOf(audioManager()).lastAbandonedAudioFocusRequest)
        assertEquals(0, bytes().size)
    }

    @Test
    fun focusLossDucksAndGainRestores() {
        files["d.wav"] = wav(samples(300, 6), 16000, 1)
        assertEquals("", play(url("d.wav"), 1.0, 0))
        val listener = shadowOf(audioManager()).lastAudioFocusRequest.listener
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertTrue(JSONObject(stateJson()).getBoolean("ducked"))
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(JSONObject(stateJson()).getBoolean("ducked"))
    }

    @Test
    fun badChunksSetLastErrorAndAFailedUrlCanBeQueuedAgain() {
        files["stereo.wav"] = wav(samples(400, 7), 16000, 2)
        assertEquals("", play(url("stereo.wav"), 1.0, 0))
        await { !isPlaying() }
        // Stereo data is rejected with this error instead of being written.
        assertEquals("仅支持 PCM mono wav", JSONObject(stateJson()).getString("last_error"))

        val pcm = samples(300, 8)
        assertEquals("", play(url("late.wav"), 1.0, 0))
        await { !isPlaying() }
        assertEquals("HTTP 404", JSONObject(stateJson()).getString("last_error"))
        files["late.wav"] = wav(pcm, 16000, 1)
        // The 404 did not mark index 0 as done, so the same URL can be queued again once the file
        // exists.
        assertEquals("", prepareNext(url("late.wav"), 1.0, 0))
        await { JSONObject(stateJson()).getInt("next_index") == 1 && !isPlaying() }
        assertArrayEquals(pcm, bytes())
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /**
     * Counts live threads by name, which is how the tests see whether a writer is running.
     */
    private fun writers() = Thread.getAllStackTraces().keys.count { it.name == "slv-pcm-write" }

    private fun bytes() = synchronized(written) { written.toByteArray() }

    // AudioFocusHelper keeps the AudioManager of the first context it was given.
    private fun audioManager(): AudioManager {
        // Reads the private am field of the AudioFocusHelper object by reflection, so the test can
        // check the focus requests made through that AudioManager.
        val field = AudioFocusHelper::class.java.getDeclaredField("am")
        field.isAccessible = true
        return field.get(AudioFocusHelper) as AudioManager
    }

    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // Polls every 10 ms for up to 10 s. On timeout it fails with the player's state in the
            // message.
            assertTrue("timed out: " + stateJson(), System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * count 16-bit samples make count*2 bytes, each (i*seed+seed) truncated; seed 2 gives 2, 4, 6
     * and so on.
     */
    private fun samples(count: Int, seed: Int) = ByteArray(count * 2) { (it * seed + seed).toByte() }

    /**
     * A 44-byte PCM WAV header: format 1, byte rate rate*2*channels (32000 for 16 kHz mono), block
     * align 2*channels, 16 bits, and a RIFF size of 36 plus the data length.
     */
    private fun wav(pcm: ByteArray, rate: Int, channels: Int): ByteArray {
        val b = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
        b.putInt(rate).putInt(rate * 2 * channels).putShort((2 * channels).toShort()).putShort(16)
        b.put("data".toByteArray()).putInt(pcm.size).put(pcm)
        return b.array()
    }
}
