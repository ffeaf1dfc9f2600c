/*
 * Requests and releases transient, duck-allowed audio focus for speech, and ducks or restores
 * CloudPlayer as focus changes arrive. ensure caches the AudioManager, and request stores the
 * AudioFocusRequest on API 26+ so abandon releases that same object. The state sits in volatile
 * fields shared between callers and the listener.
 */
package uts.sdk.modules.slvTts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

object AudioFocusHelper {
    @Volatile private var am: AudioManager? = null
    @Volatile private var hasFocus: Boolean = false
    @Volatile private var request: AudioFocusRequest? = null

    /**
     * Every kind of loss, including permanent loss, only ducks CloudPlayer. Any kind of gain
     * restores it and marks focus as held, and other codes are ignored.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                CloudPlayer.setDuck(true)
            }
            AudioManager.AUDIOFOCUS_LOSS -> {
                CloudPlayer.setDuck(true)
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                CloudPlayer.setDuck(true)
            }
            AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK -> {
                hasFocus = true
                CloudPlayer.setDuck(false)
            }
        }
    }

    fun ensure(ctx: Context) {
        if (am == null) {
            // The safe cast leaves am null if the service is missing, which makes request return
            // false and abandon do nothing.
            am = ctx.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        }
    }

    fun request(ctx: Context): Boolean {
        ensure(ctx)
        val audioManager = am ?: return false
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

        // Prefer AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK on all API levels
        // Fallback to requestAudioFocus overload for pre-26
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(attrs)
                    .setOnAudioFocusChangeListener(listener)
                    .setAcceptsDelayedFocusGain(true)
                    .apply { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) setWillPauseWhenDucked(false) }
                    .build()
                val result = audioManager.requestAudioFocus(request!!)
                // A delayed grant counts as held because delayed gain was accepted. The real gain
                // arrives later through the listener.
                hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED || result == AudioManager.AUDIOFOCUS_REQUEST_DELAYED)
                hasFocus
            } else {
                @Suppress("DEPRECATION")
                val result = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                hasFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                hasFocus
            }
        } catch (_: Throwable) {
            // A thrown exception reports no focus but leaves hasFocus at its earlier value.
            false
        }
    }

    fun abandon(ctx: Context) {
        ensure(ctx)
        val audioManager = am ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                request?.let { audioManager.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                audioManager.abandonAudioFocus(listener)
            }
        } catch (_: Throwable) {}
        // These are reset even if abandoning threw, so the next request starts from a clean state.
        hasFocus = false
        request = null
    }
}
