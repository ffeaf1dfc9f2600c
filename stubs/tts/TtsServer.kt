// Stand-in for the cloud TTS server that gives the app its WAV URLs, which can't be had here: an
// HTTP server on 127.0.0.1 (a free port) that answers GET /tts?text=... with the WAV that Debian's
// espeak-ng speaks for that text (mono PCM16).
package tts

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class TtsServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        server.createContext("/tts") { ex -> ex.use { answer(it) } }
        server.start()
    }

    fun url(text: String): String {
        return "http://127.0.0.1:${server.address.port}/tts?text=" + URLEncoder.encode(text, "UTF-8")
    }

    override fun close() {
        server.stop(0)
    }

    private fun answer(ex: HttpExchange) {
        val text = (ex.requestURI.rawQuery ?: "").split("&")
            .firstOrNull { it.startsWith("text=") }
            ?.let { URLDecoder.decode(it.removePrefix("text="), "UTF-8") }
        if (text.isNullOrBlank()) {
            ex.sendResponseHeaders(400, -1)
            return
        }
        val wav = File.createTempFile("tts", ".wav")
        try {
            val spoken = ProcessBuilder("espeak-ng", "-v", "cmn", "-w", wav.path, text)
                .redirectErrorStream(true)
                .start()
            spoken.inputStream.readAllBytes()
            if (spoken.waitFor() != 0) {
                ex.sendResponseHeaders(500, -1)
                return
            }
            val body = wav.readBytes()
            ex.responseHeaders.add("Content-Type", "audio/wav")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.write(body)
        } finally {
            wav.delete()
        }
    }
}
