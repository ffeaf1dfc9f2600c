/*
 * Runs the host's side of both modules under Robolectric, printing each result instead of
 * asserting it. The float window part comes first: permission, show, the JSON state board, then a
 * tap and an interjection read back through pollAction. The audio part follows and needs the float
 * window to be gone. It speaks two sentences fetched from TtsServer through slvTts, counts the PCM
 * bytes that AudioTrack receives, and polls until playback ends.
 */
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowSettings
import tts.TtsServer
import uts.sdk.modules.slvFloat.Overlay
import uts.sdk.modules.slvFloat.canDraw
import uts.sdk.modules.slvFloat.hide
import uts.sdk.modules.slvFloat.pollAction
import uts.sdk.modules.slvFloat.show
import uts.sdk.modules.slvFloat.update
import uts.sdk.modules.slvTts.init
import uts.sdk.modules.slvTts.isPlaying
import uts.sdk.modules.slvTts.play
import uts.sdk.modules.slvTts.prepareNext
import uts.sdk.modules.slvTts.stateJson
import uts.sdk.modules.slvTts.stop

/**
 * Does the app host's part under Robolectric: the float window's exports, then two sentences from
 * the TTS server stand-in through slvTts. Run it with `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        TtsServer().use { server ->
            println("canDraw() = " + canDraw())
            // canDraw reads the overlay permission that ShadowSettings holds, so this flip changes
            // the answer of the next call.
            ShadowSettings.setCanDrawOverlays(true)
            println("canDraw() after the user grants it = " + canDraw())
            println("show() = \"" + show("直播中\n欢迎来到直播间") + "\"")
            println("update() = \"" + update("\u0001{\"clock\":\"01:05\",\"status\":\"弹幕已连接\",\"tone\":\"ok\"," +
                "\"line\":\"欢迎来到直播间\",\"next\":\"喜欢的点个关注\",\"pending\":2,\"danmaku\":\"主播好\",\"paused\":false}") + "\"")
            // Runs the queued main-looper work so the window added by show is attached before
            // window() looks it up.
            Overlay.idle()
            // window() calls single(), so it throws unless exactly one overlay view is attached.
            val root = Overlay.window()
            Overlay.tap(root, "暂停播报")
            println("pollAction() after tapping 暂停播报 = \"" + pollAction() + "\"")
            Overlay.editText(root).setText("感谢大家的支持")
            Overlay.tap(root, "发送")
            println("pollAction() after sending an interjection = \"" + pollAction().replace('\u0001', '|') + "\"")
            println("hide() = \"" + hide() + "\"")
            // Runs hide's queued removal before the audio part starts.
            Overlay.idle()

            var bytes = 0L
            // The listener runs on whatever thread writes to AudioTrack, so the running total is
            // updated under a lock.
            ShadowAudioTrack.addAudioDataListener { _, data, format ->
                synchronized(this) { bytes += data.size }
                println("AudioTrack got ${data.size} bytes at ${format.sampleRate} Hz")
            }
            println("init() = \"" + init() + "\"")
            println("play() = \"" + play(server.url("欢迎来到直播间"), 1.1, 0) + "\"")
            // Index 1 queues the second sentence behind index 0; CloudPlayerTest shows that chunks
            // are written in index order.
            println("prepareNext() = \"" + prepareNext(server.url("喜欢的点个关注"), 1.1, 1) + "\"")
            // Synthesis and playback run off this thread, so this polls every 500 ms, for at most
            // 20 s.
            val deadline = System.currentTimeMillis() + 20_000
            while (isPlaying() && System.currentTimeMillis() < deadline) {
                println("stateJson() while playing = " + stateJson())
                Thread.sleep(500)
            }
            println("stateJson() once ended = " + stateJson())
            println("AudioTrack got $bytes bytes in all")
            println("stop() = \"" + stop() + "\"")
        }
    }
}
