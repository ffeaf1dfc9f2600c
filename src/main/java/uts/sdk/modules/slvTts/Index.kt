/*
 * Forwards each host-facing call to the CloudPlayer singleton and keeps no state of its own. init
 * hands over the context from UTSAndroid, which is null when no application is running;
 * CloudPlayerTest shows that CloudPlayer.init answers a null context with an error text.
 */
package uts.sdk.modules.slvTts

import io.dcloud.uts.UTSAndroid

/**
 * The host reaches CloudPlayer through these top-level functions; each returns "" on success,
 * otherwise an error text.
 */
fun init(): String {
    return CloudPlayer.init(UTSAndroid.getAppContext())
}

fun play(url: String, rate: Number, index: Number): String {
    return CloudPlayer.play(url, rate, index)
}

fun prepareNext(url: String, rate: Number, index: Number): String {
    return CloudPlayer.prepareNext(url, rate, index)
}

fun setHoldOpen(open: Boolean): String {
    return CloudPlayer.setHoldOpen(open)
}

fun pause(): String {
    return CloudPlayer.pause()
}

fun resume(): String {
    return CloudPlayer.resume()
}

fun stop(): String {
    return CloudPlayer.stop()
}

fun isPlaying(): Boolean {
    return CloudPlayer.isPlaying()
}

fun stateJson(): String {
    return CloudPlayer.stateJson()
}
