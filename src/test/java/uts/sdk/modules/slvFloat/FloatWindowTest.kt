/*
 * Drives the float window's exports under Robolectric and checks the views that WindowManager
 * holds. Permission comes from ShadowSettings, and started activities are read from the
 * application shadow. Touches go through Overlay, which dispatches real MotionEvents to the root
 * view. Each test opens one window, and tearDown hides it, because window() demands that exactly
 * one window exists.
 */
package uts.sdk.modules.slvFloat

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.slvFloat.Overlay.all
import uts.sdk.modules.slvFloat.Overlay.centre
import uts.sdk.modules.slvFloat.Overlay.editText
import uts.sdk.modules.slvFloat.Overlay.find
import uts.sdk.modules.slvFloat.Overlay.idle
import uts.sdk.modules.slvFloat.Overlay.tap
import uts.sdk.modules.slvFloat.Overlay.touch
import uts.sdk.modules.slvFloat.Overlay.window
import uts.sdk.modules.slvFloat.Overlay.windows

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    /**
     * The Robolectric application, used here to read started activities and the display density.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Removes any window a test left open; idle runs the removal so the next test starts with
        // none.
        hide()
        idle()
    }

    @Test
    fun showWithPermissionPutsTitleAndBodyInOneWindow() {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("", show("标题\n正文"))
        idle()
        val root = window()
        assertTrue(texts(root).containsAll(listOf("标题", "正文")))
        // A second show reuses the same window: one view stays attached, now holding the new title
        // and body.
        assertEquals("", show("新标题\n新正文"))
        idle()
        assertEquals(1, windows().size)
        assertTrue(texts(window()).containsAll(listOf("新标题", "新正文")))
    }

    @Test
    fun permissionGatesShowAndOpenSettingAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(canDraw())
        // Without permission, show returns an error text and adds no window.
        assertEquals("需要悬浮窗权限", show("标题"))
        assertTrue(windows().isEmpty())
        assertTrue(openSetting())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        // The intent targets this package's own overlay-permission screen through a package: URI.
        assertEquals("package:com.live.xczb", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(canDraw())
    }

    @Test
    fun updateShowsPlainTextAndTheStateBoard() {
        open()
        update("只有标题")
        idle()
        assertTrue(texts(window()).containsAll(listOf("只有标题", "等待播报")))

        // The clock gets a prefix, pending 3 becomes the count suffix on the next heading, paused
        // true relabels the button to 继续播报, and tone ok paints the status #43E7C5.
        update("x\u0001{\"clock\":\"12:34\",\"status\":\"弹幕已连接\",\"tone\":\"ok\",\"line\":\"第一句\"," +
            "\"next\":\"第二句\",\"pending\":3,\"danmaku\":\"你好\",\"paused\":true}")
        idle()
        val root = window()
        assertTrue(texts(root).containsAll(listOf("直播中  12:34", "弹幕已连接", "第一句", "下一句 · 还有 3 句", "第二句", "你好", "继续播报")))
        assertEquals(Color.parseColor("#43E7C5"), find(root, "弹幕已连接").currentTextColor)

        update("\u0001{not json")
        idle()
        assertTrue(texts(root).containsAll(listOf("直播中  12:34", "第一句", "下一句 · 还有 3 句")))

        // Blank or missing fields fall back to defaults (clock 00:00, connecting status,
        // placeholder lines). With pending 1 and an empty next, the heading shows no count suffix.
        update("\u0001{\"line\":\" \",\"next\":\"\",\"danmaku\":\"\",\"pending\":1}")
        idle()
        assertTrue(texts(root).containsAll(listOf("直播中  00:00", "正在连接弹幕", "等待播报", "下一句", "暂无", "还没有", "暂停播报")))
        assertFalse(texts(root).any { it.startsWith("下一句 ·") })
    }

    @Test
    fun hideRemovesTheWindowAndTheNextShowBuildsAFreshOne() {
        val first = open()
        hide()
        idle()
        assertTrue(windows().isEmpty())
        show("再来")
        idle()
        // hide drops the old view, so the next show builds a new one instead of reattaching it.
        assertNotSame(first, window())
        assertEquals(1, windows().size)
    }

    @Test
    fun pauseToggleQueuesOneActionAndFlipsTheButton() {
        val root = open()
        tap(root, "暂停播报")
        // One tap queues exactly one action, and the second poll finds the queue empty.
        assertEquals("toggle_play", pollAction())
        assertEquals("", pollAction())
        assertTrue(texts(root).contains("继续播报"))
    }

    @Test
    fun interjectionIsQueuedFromSendOrTheKeyboardAndBlankIsIgnored() {
        val root = open()
        tap(root, "点此输入插话")
        // Tapping the input hint clears FLAG_NOT_FOCUSABLE so the keyboard can reach the EditText.
        assertEquals(0, params(root).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        val input = editText(root)
        input.setText("   ")
        tap(root, "发送")
        // Blank input queues nothing and leaves the field as typed.
        assertEquals("", pollAction())
        assertEquals("   ", input.text.toString())

        input.setText(" 欢迎新朋友 ")
        tap(root, "发送")
        // Surrounding spaces are trimmed before queueing. After sending, the field is cleared and
        // the window becomes unfocusable again.
        assertEquals("interject\u0001欢迎新朋友", pollAction())
        assertEquals("", input.text.toString())
        assertTrue(params(root).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)

        input.setText("再说一句")
        // The keyboard's send action takes the same path as the 发送 button.
        input.onEditorAction(EditorInfo.IME_ACTION_SEND)
        assertEquals("interject\u0001再说一句", pollAction())
    }

    @Test
    fun foldTurnsThePanelIntoThePillAndATapBringsItBack() {
        val root = open()
        tap(root, "收起")
        idle()
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params(root).width)
        // The title TextView sits inside the pill, so its parent's visibility shows whether the
        // folded form is up.
        val pill = find(root, "标题").parent as View
        assertEquals(View.VISIBLE, pill.visibility)
        tap(root, "标题")
        idle()
        assertEquals(View.GONE, pill.visibility)
        // dp matches the window's pixel width; at density 1.0, unfolding restores 292 px.
        assertEquals(dp(292), params(root).width)
        assertTrue(find(root, "暂停播报").isShown)
    }

    @Test
    fun backToTheAppStartsTheLauncherActivity() {
        val root = open()
        tap(root, "回到助播")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals("io.dcloud.uts.HostActivity", intent.component?.className)
        // The start comes from outside an Activity, which Android only allows with
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun dragMovesTheWindowAndDispatchesNoTap() {
        val root = open()
        val lp = params(root)
        val x0 = lp.x
        val y0 = lp.y
        val (x, y) = centre(root, find(root, "暂停播报"))
        // Moving the finger by +20, +30 changes lp.x by -20 and lp.y by +30. The button keeps its
        // label because a drag dispatches no tap.
        touch(root, MotionEvent.ACTION_DOWN, x, y)
        touch(root, MotionEvent.ACTION_MOVE, x + 20, y + 30)
        touch(root, MotionEvent.ACTION_UP, x + 20, y + 30)
        assertEquals(x0 - 20, params(root).x)
        assertEquals(y0 + 30, params(root).y)
        assertEquals("", pollAction())
        assertTrue(texts(root).contains("暂停播报"))
    }

    private fun open(): View {
        ShadowSettings.setCanDrawOverlays(true)
        assertEquals("", show("标题\n正文"))
        idle()
        return window()
    }

    private fun params(root: View) = root.layoutParams as WindowManager.LayoutParams

    private fun dp(value: Int) = (value * app.resources.displayMetrics.density).toInt()

    /**
     * Only TextViews that are shown count, so views hidden by folding or by the board's state are
     * left out.
     */
    private fun texts(root: View) = all(root).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
}
