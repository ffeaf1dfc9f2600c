/*
 * Streams WAV or raw PCM audio fetched over HTTP into one AudioTrack, writing the clips strictly
 * in index order. init must run first; play hard-resets and starts a clip, and prepareNext appends
 * more without resetting. Each URL is downloaded and parsed on its own thread, and the result is
 * stored in pending under its index. A single writer thread drains pending from nextWriteIndex
 * onward, waits on gaps, and restarts itself while work remains. The counter playGen is captured
 * by every thread, so a reset makes older fetch and writer threads drop their results and exit.
 */
package uts.sdk.modules.slvTts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Build
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * 云端 PCM 播放：AudioTrack 持续写
 * 可带 index；下载/解析并行，写入按序
 */
object CloudPlayer {
	/**
	 * Used when a WAV has no usable rate or ensureTrack is given a non-positive one.
	 */
	private const val DEFAULT_RATE = 24000

	@Volatile private var track: AudioTrack? = null
	/**
	 * Overwritten by each parsed clip's rate and by ensureTrack; the writer compares it against
	 * the live track's rate.
	 */
	@Volatile private var sampleRate = DEFAULT_RATE
	@Volatile private var writing = false
	@Volatile private var paused = false
	@Volatile private var ducked = false
	@Volatile private var lastError = ""
	@Volatile private var appContext: Context? = null
	/**
	 * Stored only; applied clamped to 0.5–2.0 when a track is set up on API 23 and above.
	 */
	@Volatile private var playbackSpeed: Double = 1.1
	/** hard stop 自增；旧 writer 自动退出 */
	@Volatile private var playGen = 0
	@Volatile private var writer: Thread? = null

	// --- 无界队列（无 cancel/total）---
	private val pending = ConcurrentHashMap<Int, ByteArray>()
	/**
	 * Keeps each URL to one fetch per generation; a fetch that throws removes its URL so it can be
	 * queued again.
	 */
	private val queuedUrls = ConcurrentHashMap.newKeySet<String>()
	/**
	 * Counts fetch threads not yet finished; the writer uses it to choose between waiting on a gap
	 * and ending.
	 */
	private val inFlight = AtomicInteger(0)
	/**
	 * Reset to 0 by hardReset, so a first clip with index 2 leaves indices 0 and 1 as holes to
	 * wait out or skip.
	 */
	private val nextWriteIndex = AtomicInteger(0)
	/** 无 index 时本地顺序 */
	private val fallbackIndex = AtomicInteger(0)

	/**
	 * Returns an empty string on success, otherwise a message; every later call reports "未 init"
	 * until this succeeds.
	 */
	fun init(ctx: Context?): String {
		if (ctx == null) return "无上下文"
		appContext = ctx.applicationContext
		AudioFocusHelper.ensure(ctx.applicationContext)
		return ""
	}

	fun setDuck(on: Boolean) {
		ducked = on
		try {
			track?.setVolume(if (on) 0.85f else 1f)
		} catch (_: Throwable) {
		}
	}

	/** 无界队列无需 holdOpen */
	fun setHoldOpen(open: Boolean): String = ""

	/** 幂等附链：已有 url 不重复收 */
	fun prepareNext(url: String, rate: Number, index: Number): String {
		if (appContext == null) return "未 init"
		if (url.isBlank()) return "空地址"
		// prepareNext neither requests focus nor starts the writer; the fetch thread starts it
		// once its clip is stored.
		playbackSpeed = rate.toDouble()
		val idx = resolveIndex(index)
		enqueueUrl(url, idx)
		return ""
	}

	fun play(url: String, rate: Number, index: Number): String {
		val ctx = appContext ?: return "未 init"
		if (url.isBlank()) return "空地址"
		AudioFocusHelper.request(ctx)
		playbackSpeed = rate.toDouble()
		// Must precede enqueueUrl so the fetch captures the new generation; sampleRate is kept
		// from the last clip.
		hardReset()
		writing = true
		paused = false
		lastError = ""
		ensureTrack(sampleRate)
		applySpeed(playbackSpeed)
		val idx = resolveIndex(index)
		enqueueUrl(url, idx)
		ensureWriter()
		return ""
	}

	fun stop(): String {
		hardReset()
		appContext?.let { AudioFocusHelper.abandon(it) }
		return ""
	}

	/**
	 * The writer idles in 20 ms sleeps and writeAll stops mid-chunk, keeping the unwritten rest
	 * under the same index.
	 */
	fun pause(): String {
		paused = true
		try {
			track?.pause()
		} catch (t: Throwable) {
			return t.message ?: "pause failed"
		}
		return ""
	}

	fun resume(): String {
		appContext?.let { AudioFocusHelper.request(it) }
		paused = false
		try {
			track?.play()
			writing = true
			ensureWriter()
		} catch (t: Throwable) {
			return t.message ?: "resume failed"
		}
		return ""
	}

	fun isPlaying(): Boolean {
		if (paused) return false
		// True while a writer is active or any fetch or stored chunk remains, unless paused.
		return writing || inFlight.get() > 0 || pending.isNotEmpty()
	}

	fun stateJson(): String {
		val o = JSONObject()
		o.put("playing", isPlaying())
		o.put("writing", writing && !paused)
		o.put("last_error", lastError)
		o.put("ducked", ducked)
		o.put("queued", pending.size)
		o.put("in_flight", inFlight.get())
		o.put("next_index", nextWriteIndex.get())
		o.put("engine", "audiotrack")
		return o.toString()
	}

	private fun resolveIndex(index: Number): Int {
		val i = index.toInt()
		// Negative indices take a local counter, so two calls with -1 after a reset get 0 and 1.
		return if (i >= 0) i else fallbackIndex.getAndIncrement()
	}

	private fun enqueueUrl(url: String, index: Int) {
		// A duplicate URL returns here without touching inFlight.
		if (!queuedUrls.add(url)) return
		val gen = playGen
		val idx =
			if (index < 0) {
				fallbackIndex.getAndIncrement()
			} else {
				index
			}
		inFlight.incrementAndGet()
		Thread(
			{
				try {
					val wav = download(url)
					// The download may take up to the connect and read timeouts, so a reset during
					// it discards the result.
					if (gen != playGen) return@Thread
					val pcm = parseWavPcm(wav)
					if (pcm == null) {
						// A clip that does not parse leaves its index missing and keeps its URL,
						// so the same URL is not fetched again in this generation.
						if (lastError.isEmpty()) lastError = "WAV 无 PCM"
						return@Thread
					}
					// Set before storing so the writer sees a rate change when it reaches this
					// chunk.
					if (pcm.sampleRate > 0) sampleRate = pcm.sampleRate
					if (gen != playGen) return@Thread
					pending[idx] = pcm.pcm
					writing = true
					ensureWriter()
				} catch (t: Throwable) {
					if (gen == playGen) lastError = t.message ?: "download failed"
					if (gen == playGen) queuedUrls.remove(url)
				} finally {
					// Runs on stale and failed paths too, so the writer never waits on a fetch
					// that already finished.
					inFlight.decrementAndGet()
				}
			},
			"slv-pcm-fetch",
		).start()
	}

	/**
	 * Synchronized so concurrent fetch threads cannot start two writers.
	 */
	@Synchronized private fun ensureWriter() {
		if (writer?.isAlive == true) return
		val gen = playGen
		writer = Thread({ writeLoop(gen) }, "slv-pcm-write")
		writer?.start()
	}

	/**
	 * Loops while its generation is current, writing pending chunks in index order. After a
	 * natural end it waits for the track to drain, and on exit it restarts itself if work remains.
	 */
	private fun writeLoop(gen: Int) {
		try {
			ensureTrack(sampleRate)
			applySpeed(playbackSpeed)
			val tr = track ?: return
			try {
				tr.play()
			} catch (_: Throwable) {
			}
			writing = true
			while (gen == playGen) {
				if (paused) {
					Thread.sleep(20)
					continue
				}
				val idx = nextWriteIndex.get()
				val chunk = pending.remove(idx)
				if (chunk != null && tr.sampleRate != sampleRate) {
					// A chunk at another rate than the track's goes back and ends this writer; the
					// next start rebuilds the track at that rate.
					pending[idx] = chunk
					break
				}
				if (chunk != null) {
					holeWaitSince = 0
					val left = writeAll(tr, chunk, gen)
					// A remainder means the write was paused or failed; it is stored back and
					// retried after 20 ms.
					if (left != null) {
						pending[idx] = left
						Thread.sleep(20)
						continue
					}
					nextWriteIndex.incrementAndGet()
					continue
				}
				val downloading = inFlight.get() > 0
				if (!downloading && !hasBufferedAfter(idx)) {
					// 无下载中且当前空洞无补位：再等片刻确认真正结束
					holeWaitSince = 0
					val end = System.currentTimeMillis() + DRAIN_GRACE_MS
					while (System.currentTimeMillis() < end && gen == playGen && inFlight.get() <= 0 && !hasBufferedAfter(idx)) {
						if (pending.containsKey(idx)) break
						Thread.sleep(10)
					}
					// A late chunk is taken on the next pass, past the same rate check as any other.
					if (pending.containsKey(idx)) continue
					if (inFlight.get() <= 0 && !hasBufferedAfter(idx)) break
					continue
				}
				val now = System.currentTimeMillis()
				if (holeWaitSince == 0L) {
					holeWaitSince = now
				}
				// 仅「完全没有下载中」才跳缺片；否则一直等「缺失中间块」补齐
				if (inFlight.get() == 0 && now - holeWaitSince >= HOLE_SKIP_MS) {
					lastError = "缺片 index=$idx，已跳过"
					holeWaitSince = 0
					nextWriteIndex.incrementAndGet()
				} else {
					Thread.sleep(HOLE_WAIT_MS)
				}
			}
			// Only when ending with nothing left, so the buffered tail plays before writing turns
			// false.
			if (gen == playGen && inFlight.get() == 0 && pending.isEmpty()) {
				waitTrackDrain(tr)
			}
		} catch (t: Throwable) {
			if (gen == playGen) lastError = t.message ?: "write failed"
		} finally {
			if (gen == playGen) {
				if (inFlight.get() > 0 || pending.isNotEmpty()) {
					writing = true
					// Cleared first because this thread is still alive and ensureWriter would
					// otherwise return early; the new writer also rebuilds the track after a
					// rate-change break.
					writer = null
					ensureWriter()
				} else {
					writing = false
					writer = null
				}
			}
		}
	}

	/**
	 * Zero means no gap is being timed.
	 */
	@Volatile private var holeWaitSince = 0L

	/**
	 * Scans every stored key, so the cost grows with the number of stored chunks.
	 */
	private fun hasBufferedAfter(idx: Int): Boolean {
		for (k in pending.keys) {
			if (k > idx) return true
		}
		return false
	}

	/** 写满整块；返回未写完的剩余块，写完或代次已变返回 null */
	private fun writeAll(tr: AudioTrack, chunk: ByteArray, gen: Int): ByteArray? {
		var off = 0
		while (off < chunk.size && gen == playGen && !paused) {
			val n = tr.write(chunk, off, chunk.size - off)
			when {
				n < 0 -> {
					lastError = "AudioTrack.write=$n"
					break
				}
				// A zero return means the buffer is full; sleep briefly instead of spinning.
				n == 0 -> Thread.sleep(5)
				else -> off += n
			}
		}
		// After a generation change it returns null, and the writer loop then exits on its own
		// check.
		if (off < chunk.size && gen == playGen) {
			return chunk.copyOfRange(off, chunk.size)
		}
		return null
	}

	/**
	 * Sleeps about one buffer's length of audio: 6000 frames at 24000 Hz gives 250 ms, clamped to
	 * 80–500 ms.
	 */
	private fun waitTrackDrain(tr: AudioTrack) {
		try {
			val trackRate =
				try {
					tr.sampleRate
				} catch (_: Throwable) {
					sampleRate
				}
			val sr = trackRate.coerceAtLeast(8000)
			val bufFrames =
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						tr.bufferSizeInFrames
					} catch (_: Throwable) {
						sr / 4
					}
				} else {
					sr / 4
				}
			val ms = (bufFrames * 1000L / sr).coerceIn(80L, 500L)
			Thread.sleep(ms)
		} catch (_: Throwable) {
		}
	}

	private fun ensureTrack(requestedRate: Int) {
		val rate = if (requestedRate > 0) requestedRate else DEFAULT_RATE
		track?.let {
			try {
				// Reuses the track only when the rate matches and it is initialized; otherwise it
				// is released and rebuilt.
				if (it.sampleRate == rate && it.state != AudioTrack.STATE_UNINITIALIZED) return
			} catch (_: Throwable) {
			}
			releaseTrack()
		}
		val min =
			AudioTrack.getMinBufferSize(
				rate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT,
			)
		// Twice the minimum, but at least rate/4 whole 16-bit mono frames. At 24000 Hz that is 12000
		// bytes, which is 6000 frames, or 250 ms.
		val buf = (min * 2).coerceAtLeast(rate / 4 * 2)
		val attrs =
			AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
				.build()
		val fmt =
			AudioFormat.Builder()
				.setSampleRate(rate)
				.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
				.setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
				.build()
		track =
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				AudioTrack.Builder()
					.setAudioAttributes(attrs)
					.setAudioFormat(fmt)
					.setBufferSizeInBytes(buf)
					.setTransferMode(AudioTrack.MODE_STREAM)
					.setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
					.build()
			} else {
				@Suppress("DEPRECATION")
				AudioTrack(
					AudioManager.STREAM_MUSIC,
					rate,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					buf,
					AudioTrack.MODE_STREAM,
				)
			}
		sampleRate = rate
		try {
			track?.setVolume(if (ducked) 0.85f else 1f)
		} catch (_: Throwable) {
		}
	}

	private fun applySpeed(speed: Double) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
		val tr = track ?: return
		// Example: 1.1 stays 1.1, 3.0 becomes 2.0; devices that reject the parameters keep their
		// speed silently.
		val s = speed.toFloat().coerceAtLeast(0.5f).coerceAtMost(2.0f)
		try {
			val p = tr.playbackParams
			tr.playbackParams = p.setSpeed(s)
		} catch (_: Throwable) {
		}
	}

	private fun hardReset() {
		// Incremented first so every running thread sees the change at its next check.
		playGen++
		paused = false
		writing = false
		pending.clear()
		queuedUrls.clear()
		nextWriteIndex.set(0)
		fallbackIndex.set(0)
		holeWaitSince = 0
		try {
			track?.pause()
			track?.flush()
			track?.stop()
		} catch (_: Throwable) {
		}
		releaseTrack()
		// Lets ensureWriter start a fresh thread at once; the old writer leaves on the generation
		// mismatch.
		writer = null
	}

	private fun releaseTrack() {
		try {
			track?.release()
		} catch (_: Throwable) {
		}
		track = null
	}

	/**
	 * Reads the whole body into memory; any status outside 200–299 throws with the code in the
	 * message.
	 */
	private fun download(url: String): ByteArray {
		val conn = URL(url).openConnection() as HttpURLConnection
		conn.connectTimeout = 8000
		conn.readTimeout = 15000
		conn.instanceFollowRedirects = true
		conn.requestMethod = "GET"
		conn.connect()
		if (conn.responseCode !in 200..299) {
			conn.disconnect()
			throw RuntimeException("HTTP ${conn.responseCode}")
		}
		conn.inputStream.use { input ->
			val bos = ByteArrayOutputStream()
			val buf = ByteArray(16 * 1024)
			while (true) {
				val n = input.read(buf)
				if (n <= 0) break
				bos.write(buf, 0, n)
			}
			return bos.toByteArray()
		}
	}

	private data class Pcm(val pcm: ByteArray, val sampleRate: Int)

	/**
	 * Input under 44 bytes gives null, and input without RIFF/WAVE tags is passed through as raw
	 * PCM at the current rate. Otherwise it walks the chunks, rejects non-PCM or non-mono fmt, and
	 * returns the data chunk clipped to the array's end.
	 */
	private fun parseWavPcm(wav: ByteArray): Pcm? {
		if (wav.size < 44) return null
		if (String(wav, 0, 4) != "RIFF" || String(wav, 8, 4) != "WAVE") {
			return Pcm(wav, sampleRate)
		}
		var offset = 12
		var sr = DEFAULT_RATE
		var data: ByteArray? = null
		while (offset + 8 <= wav.size) {
			val id = String(wav, offset, 4)
			val size = ByteBuffer.wrap(wav, offset + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
			val body = offset + 8
			// A size of 2^31 or more reads as negative here and stops the walk.
			if (size < 0) break
			when (id) {
				"fmt " -> {
					if (size >= 16 && body + 16 <= wav.size) {
						val format = ByteBuffer.wrap(wav, body, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
						val channels = ByteBuffer.wrap(wav, body + 2, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
						sr = ByteBuffer.wrap(wav, body + 4, 4).order(ByteOrder.LITTLE_ENDIAN).int
						if (format != 1 || channels != 1) {
							lastError = "仅支持 PCM mono wav"
							return null
						}
					}
				}
				"data" -> {
					val end = (body + size).coerceAtMost(wav.size)
					if (body <= end) {
						data = wav.copyOfRange(body, end)
					}
					break
				}
			}
			offset = body + size
			// Odd-sized chunks are followed by one padding byte that is skipped.
			if (size % 2 == 1) offset++
		}
		val pcm = data ?: return null
		if (pcm.isEmpty()) return null
		return Pcm(pcm, if (sr > 0) sr else DEFAULT_RATE)
	}

	private const val DRAIN_GRACE_MS = 250L
	private const val HOLE_SKIP_MS = 8000L
	private const val HOLE_WAIT_MS = 15L
}
