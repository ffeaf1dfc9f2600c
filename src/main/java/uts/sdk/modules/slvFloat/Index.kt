/*
 * Exposes module functions that forward to FloatWindow, passing the UTSAndroid application context
 * to canDraw, openSetting and show, while update, hide and pollAction take no context. Each ByJs
 * function calls its plain counterpart unchanged.
 */
package uts.sdk.modules.slvFloat

import io.dcloud.uts.UTSAndroid

fun canDraw(): Boolean {
    return FloatWindow.canDraw(UTSAndroid.getAppContext())
}

fun openSetting(): Boolean {
    return FloatWindow.openSetting(UTSAndroid.getAppContext())
}

@Throws(InterruptedException::class)
fun show(text: String): String {
    return FloatWindow.show(UTSAndroid.getAppContext(), text)
}

fun update(text: String): String {
    return FloatWindow.update(text)
}

fun hide(): String {
    return FloatWindow.hide()
}

fun pollAction(): String {
    return FloatWindow.pollAction()
}

// Aliases of the functions above

fun canDrawByJs(): Boolean {
    return canDraw()
}

fun openSettingByJs(): Boolean {
    return openSetting()
}

@Throws(InterruptedException::class)
fun showByJs(text: String): String {
    return show(text)
}

fun updateByJs(text: String): String {
    return update(text)
}

fun hideByJs(): String {
    return hide()
}

fun pollActionByJs(): String {
    return pollAction()
}
