/*
 * Finds the overlay windows that Robolectric's window manager holds, walks their view trees, and
 * synthesises touches on them. Coordinates come from centre, which adds up view offsets relative
 * to the root. tap and touch then dispatch events to that root view, so the window's own touch
 * handling decides between tap and drag.
 */
package uts.sdk.modules.slvFloat

import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** Reads the overlay windows and touches them as a finger does: DOWN then UP on the root view. */
object Overlay {
    /**
     * Runs all pending main-looper work; show, update and hide post their view changes there.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun windows(): List<View> {
        val wm = RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE)
        // The shadow's views list holds every view added through the application's WindowManager.
        return Shadow.extract<ShadowWindowManagerImpl>(wm).views
    }

    fun window(): View = windows().single()

    /**
     * Depth-first and pre-order: each group comes before its children, so first() finds the
     * topmost match.
     */
    fun all(view: View): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)

    fun find(root: View, text: String) = all(root).first { it is TextView && it.text.toString() == text } as TextView

    fun editText(root: View) = all(root).first { it is EditText } as EditText

    /**
     * Adds each ancestor's left and top up to root, giving a point in root's frame as
     * dispatchTouchEvent expects. view must lie inside root, or the parent cast fails. Example: a
     * 40-wide child at left 10 inside a group at left 20 gives x = 20 + 10 + 20 = 50.
     */
    fun centre(root: View, view: View): Pair<Float, Float> {
        var x = view.width / 2f
        var y = view.height / 2f
        var v = view
        while (v !== root) {
            x += v.left
            y += v.top
            v = v.parent as View
        }
        return Pair(x, y)
    }

    fun touch(root: View, action: Int, x: Float, y: Float) {
        // Down and event times are 0 and metaState is 0; the event is recycled once dispatch
        // returns.
        val e = MotionEvent.obtain(0, 0, action, x, y, 0)
        root.dispatchTouchEvent(e)
        e.recycle()
    }

    fun tap(root: View, text: String) {
        val (x, y) = centre(root, find(root, text))
        touch(root, MotionEvent.ACTION_DOWN, x, y)
        // No MOVE comes between DOWN and UP, so the window reads the pair as a tap and not as a
        // drag.
        touch(root, MotionEvent.ACTION_UP, x, y)
    }
}
