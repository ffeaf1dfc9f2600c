/*
 * Shows a draggable overlay window through WindowManager that switches between a small pill and an
 * expanded panel showing live-broadcast status, and also accepts typed interjections. show()
 * builds the view tree once, adds it with a single LayoutParams object, and attaches a touch
 * listener. That listener both moves the window and turns taps into actions by looking up the
 * tapped view's tag. update() and hide() post their work to the main thread, and hide() clears
 * every view reference so the next show() builds a fresh tree. Taps on pause and interject write a
 * single pendingAction slot, which callers drain by polling pollAction(), while applyState()
 * pushes the caller's paused state back into the button.
 */
package uts.sdk.modules.slvFloat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.toString

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONObject

/**
 * 悬浮窗（Android 原生 WindowManager）：浮层持有引用，可拖动，悬浮胶囊 + 可展开面板。
 * 面板同时承载「插话」：输入框 + 发送。
 *
 * 约定：update(text) 的第一行作标题，其余行作正文；
 * 含 `\u0001` 时，最后一个 `\u0001` 之后为 JSON 状态。
 */
object FloatWindow {
  /**
   * Reassigned on every fresh show() and left set by hide(); the drag listener returns false while
   * it is null.
   */
  private var wm: WindowManager? = null
  /**
   * Non-null exactly while the overlay is attached; update() and a repeated show() use it to tell
   * whether a window exists.
   */
  private var root: View? = null
  /**
   * This same instance is mutated by the drag listener, setCollapsed and setInputFocus, so
   * position, width and focus flags all persist across their updateViewLayout calls.
   */
  private var params: WindowManager.LayoutParams? = null
  // 两种形态：悬浮按钮 pill ↔ 可展开面板，永远只显示其一，窗口尺寸随之切换。
  private var pill: LinearLayout? = null
  private var panel: LinearLayout? = null
  private var pillDot: View? = null
  private var pillText: TextView? = null
  private var headDot: View? = null
  private var titleView: TextView? = null
  private var statusView: TextView? = null
  private var lineView: TextView? = null
  private var nextLabel: TextView? = null
  private var nextView: TextView? = null
  private var danmakuView: TextView? = null
  private var pauseBtn: TextView? = null
  private var interjectInput: EditText? = null
  /**
   * Written by setInputFocus and reset by hide; no shown code reads it.
   */
  private var inputFocus = false
  /**
   * Mirrors the pill/panel visibility chosen by setCollapsed; hide() resets it.
   */
  private var collapsed = false
  // app 上下文：收起/展开时要回写 LayoutParams，点击事件里拿不到，这里存一份。
  private var app: Context? = null

  /**
   * Target of every post() here, so all view and LayoutParams changes run on the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())

  // 浮窗点击产生的动作（暂停/插话）写入 pendingAction，由 pollAction 取走。
  @Volatile
  private var pendingAction: String = ""

  // 暂停态用于把按钮文案立刻翻过来；applyState 传入的 paused 会校正它。
  @Volatile
  private var pausedUi: Boolean = false

  /** 是否已授予悬浮窗权限（Android 6+ 需显式授权，否则 addView 会抛错）。 */
  fun canDraw(ctx: Context?): Boolean {
    if (ctx == null) {
      return false
    }
    // Before API 23 the overlay permission is granted at install time, so no runtime check exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return true
    }
    return Settings.canDrawOverlays(ctx)
  }

  /** 跳到系统「悬浮窗权限」授权页。返回是否成功发起跳转。 */
  fun openSetting(ctx: Context?): Boolean {
    if (ctx == null) {
      return false
    }
    // startActivity throws if nothing handles the settings intent; the catch turns that into
    // false.
    try {
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + ctx.getPackageName()),
      )
      // Required because ctx may be a non-Activity context, which cannot start an activity without
      // a new task.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      return true
    } catch (e: Throwable) {
      return false
    }
  }

  /**
   * 显示悬浮窗并填入内容。
   * @return 空串 = 成功；否则错误原因。
   */
  fun show(ctx: Context?, text: String): String {
    if (ctx == null) {
      return "拿不到应用上下文"
    }
    if (!canDraw(ctx)) {
      return "需要悬浮窗权限"
    }
    // The block's string is the result: an empty string on success, otherwise an exception message
    // from onMain's catch.
    return onMain {
      val app = ctx.getApplicationContext()
      this.app = app
      // A second show() only refreshes content; position, collapsed state and focus flags stay as
      // they were.
      if (root != null) {
        apply(text)
        return@onMain ""
      }
      val manager = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      wm = manager
      val view = build(app)
      val lp = layout(app)
      params = lp
      // The listener captures the same lp that is stored in params, so drags and later layout
      // updates share one position.
      view.setOnTouchListener(drag(lp))
      // addView can throw, for example when the overlay type is rejected; onMain catches it and
      // returns the message instead of crashing.
      manager.addView(view, lp)
      root = view
      apply(text)
      // The built tree already looks like the panel, but this also sets the window width and
      // records collapsed = false.
      setCollapsed(false) // 默认展开成面板
      ""
    }
  }

  /** 更新已显示的浮窗内容（若未显示则忽略）。 */
  fun update(text: String): String {
    // Always returns "" at once; the real work happens later on the main thread and is skipped if
    // hide() ran first.
    main.post {
      if (root != null) {
        apply(text)
      }
    }
    return ""
  }

  /** 移除悬浮窗，释放持有的引用。 */
  fun hide(): String {
    // References are cleared before removeView, so any update posted after this sees root == null
    // and does nothing.
    main.post {
      val manager = wm
      val view = root
      root = null
      pill = null
      panel = null
      pillDot = null
      pillText = null
      headDot = null
      titleView = null
      statusView = null
      lineView = null
      nextLabel = null
      nextView = null
      danmakuView = null
      pauseBtn = null
      interjectInput = null
      inputFocus = false
      pendingAction = ""
      pausedUi = false
      collapsed = false
      // A failure from removeView, such as a view already detached, is swallowed; state is already
      // cleared.
      if (manager != null && view != null) {
        try {
          manager.removeView(view)
        } catch (e: Throwable) {
        }
      }
    }
    return ""
  }

  /** 在主线程执行 block；不在主线程时投递过去，最多等 2 秒。 */
  private inline fun onMain(crossinline block: () -> String): String {
    // On the UI thread the block runs inline, so there is no posting and no waiting.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      return try {
        block()
      } catch (e: Throwable) {
        e.message ?: "悬浮窗打开失败"
      }
    }
    // From another thread the block is posted and this thread blocks on the latch for up to 2
    // seconds; result is written on the main thread before countDown.
    var result = ""
    val latch = CountDownLatch(1)
    main.post {
      result = try {
        block()
      } catch (e: Throwable) {
        e.message ?: "悬浮窗打开失败"
      }
      latch.countDown()
    }
    latch.await(2, TimeUnit.SECONDS)
    return result
  }

  /**
   * 面板布局：标题行（直播中 ⌄ 收起）+ 状态行 + 正在播报 + 下一句 + 最新弹幕
   * + 暂停按钮 + 插话区（输入框 + 发送）+ 回到助播。
   * 暂停/插话的动作见 pendingAction。
   */
  private fun build(ctx: Context): View {
    // Root container; setCollapsed later swaps its padding and background when it toggles between
    // forms.
    val col = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      val p = dp(ctx, 14)
      setPadding(p, p, p, p)
      background = roundRect(ctx, "#F20B0D14", 20, "#66A24DFF", 1)
    }

    // ── 收起态：一粒悬浮胶囊（点开面板 / 拖动换位）。默认隐藏。
    val pil = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      tag = "expand"
      setPadding(dp(ctx, 12), dp(ctx, 10), dp(ctx, 14), dp(ctx, 10))
      background = roundRect(ctx, intArrayOf(Color.parseColor("#CC6A4CFF"), Color.parseColor("#CCA24DFF")), 999)
    }
    val pDot = liveDot(ctx)
    val pText = TextView(ctx).apply {
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      text = "直播中"
    }
    pil.addView(pDot)
    pil.addView(pText)
    // Stays hidden until setCollapsed(true) flips the pill and panel visibility.
    pil.visibility = View.GONE
    col.addView(pil)
    pill = pil
    pillDot = pDot
    pillText = pText

    // ── 展开态：完整面板 ──
    val pan = LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
    }

    // 标题行
    val head = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    val brand = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    val dot = liveDot(ctx)
    val title = TextView(ctx).apply {
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      maxLines = 1
      ellipsize = TextUtils.TruncateAt.END
      text = "直播中"
    }
    brand.addView(dot)
    brand.addView(title)
    // A weight of 1 with zero width lets the brand take all spare width, which pushes the fold
    // chip to the right edge.
    head.addView(brand, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    head.addView(chip(ctx, "收起", "fold")) // 收成胶囊
    pan.addView(head)

    // 状态行（心跳文案 + 着色）
    val statusText = TextView(ctx).apply {
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
      maxLines = 2
      ellipsize = TextUtils.TruncateAt.END
      setTextColor(Color.parseColor("#FFC873"))
    }
    pan.addView(statusText, gap(ctx, 8))

    // 正在播报
    pan.addView(sectionLabel(ctx, "正在播报"), gap(ctx, 12))
    val lineBlock = contentBlock(ctx)
    val line = bodyText(ctx, maxLines = 3)
    lineBlock.addView(line)
    pan.addView(lineBlock, gap(ctx, 6))

    // 下一句（带队列深度）
    val nextTitle = sectionLabel(ctx, "下一句")
    pan.addView(nextTitle, gap(ctx, 12))
    val nextBlock = contentBlock(ctx)
    val nextLine = bodyText(ctx, maxLines = 2).apply { setTextColor(Color.parseColor("#C5CADB")) }
    nextBlock.addView(nextLine)
    pan.addView(nextBlock, gap(ctx, 6))

    // 最新弹幕
    pan.addView(sectionLabel(ctx, "最新弹幕"), gap(ctx, 12))
    val danBlock = contentBlock(ctx)
    val dan = bodyText(ctx, maxLines = 2).apply {
      setTextColor(Color.parseColor("#A7ACC4"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    }
    danBlock.addView(dan)
    pan.addView(danBlock, gap(ctx, 6))

    // 暂停 / 继续
    val pause = ghostButton(ctx, "暂停播报", "toggle_play")
    pan.addView(pause, gap(ctx, 14))

    // 插话：输入框 + 发送，提交后写入 pendingAction。
    pan.addView(sectionLabel(ctx, "插话（说完再插）"), gap(ctx, 12))
    val inputRow = LinearLayout(ctx).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
    }
    // The window starts with FLAG_NOT_FOCUSABLE, so this field cannot take keyboard input until
    // setInputFocus(true) clears the flag.
    val input = EditText(ctx).apply {
      hint = "输入一句话…"
      setHintTextColor(Color.parseColor("#6B7088"))
      setTextColor(Color.parseColor("#F4F5FA"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      setSingleLine(true)
      // 回车 = 发送。
      imeOptions = EditorInfo.IME_ACTION_SEND
      inputType = android.text.InputType.TYPE_CLASS_TEXT
      setPadding(dp(ctx, 10), dp(ctx, 10), dp(ctx, 10), dp(ctx, 10))
      background = roundRect(ctx, "#CC161824", 12)
      // IME send acts like the send chip; other editor actions return false and keep their default
      // handling.
      setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_SEND) {
          queueInterject()
          true
        } else {
          false
        }
      }
    }
    inputRow.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val send = chip(ctx, "发送", "interject_send")
    val sendLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    sendLp.marginStart = dp(ctx, 8)
    inputRow.addView(send, sendLp)
    pan.addView(inputRow, gap(ctx, 6))
    // Tapping this is the path that makes the window focusable, via the "interject_focus" tag.
    val focusInput = ghostButton(ctx, "点此输入插话", "interject_focus")
    pan.addView(focusInput, gap(ctx, 8))

    // 底部：回到助播（打开主界面）
    pan.addView(primaryButton(ctx, "回到助播", "home"), gap(ctx, 10))

    // Every field stored here is nulled again by hide().
    col.addView(pan)
    panel = pan
    headDot = dot
    titleView = title
    statusView = statusText
    lineView = line
    nextLabel = nextTitle
    nextView = nextLine
    danmakuView = dan
    pauseBtn = pause
    interjectInput = input
    return col
  }

  /** 插话提交：有字才写入 pendingAction。 */
  private fun queueInterject() {
    // Input that is blank after trimming queues nothing and leaves the field as it is.
    val text = interjectInput?.text?.toString(10)?.trim() ?: ""
    if (text.isEmpty()) {
      return
    }
    synchronized(this) { pendingAction = "interject\u0001" + text }
    interjectInput?.setText("")
    // 发完收键盘。
    setInputFocus(false)
  }

  /**
   * 打字态开关。可聚焦 = 键盘能弹出来；关闭时恢复不可聚焦并收起键盘。
   */
  private fun setInputFocus(on: Boolean) {
    // Recorded before the early returns, so the flag is set even when no window is attached.
    inputFocus = on
    val lp = params ?: return
    val view = root ?: return
    val ctx = app ?: return
    if (on) {
      // Clearing FLAG_NOT_FOCUSABLE lets the overlay take window focus, which the IME needs before
      // it can attach.
      lp.flags = lp.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
    } else {
      // Restoring the flag hands key focus back to whatever window is underneath.
      lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      // 主动收起键盘。
      try {
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
      } catch (e: Throwable) {
      }
      interjectInput?.clearFocus()
    }
    try {
      // Changing lp.flags has no effect until the layout is pushed to WindowManager.
      wm?.updateViewLayout(view, lp)
    } catch (e: Throwable) {
    }
    if (on) {
      interjectInput?.requestFocus()
      // 聚焦变更不是即时生效的，键盘请求要在下一拍发。
      interjectInput?.post {
        try {
          val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
          imm?.showSoftInput(interjectInput, InputMethodManager.SHOW_IMPLICIT)
        } catch (e: Throwable) {
        }
      }
    }
  }

  /** 取走并清空「浮窗动作」槽，空串 = 无待执行动作。 */
  @Synchronized
  fun pollAction(): String {
    // Synchronized on the same object as the writers, so read-and-clear is atomic; only the latest
    // action since the previous poll is returned.
    val value = pendingAction
    pendingAction = ""
    return value
  }

  /**
   * 窗口参数：贴右上角，宽 292dp，高随内容。
   */
  private fun layout(ctx: Context): WindowManager.LayoutParams {
    // API 26+ requires TYPE_APPLICATION_OVERLAY for app overlays; older releases use TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    } else {
      @Suppress("DEPRECATION")
      WindowManager.LayoutParams.TYPE_PHONE
    }
    // FLAG_NOT_FOCUSABLE keeps key input and touches outside the window going to the app
    // underneath.
    val lp = WindowManager.LayoutParams(
      dp(ctx, 292),
      WindowManager.LayoutParams.WRAP_CONTENT,
      type,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
      PixelFormat.TRANSLUCENT,
    )
    // With END|TOP, x is the distance from the right edge: the window starts 12dp from the right
    // and 96dp from the top.
    lp.gravity = Gravity.END or Gravity.TOP
    lp.x = dp(ctx, 12)
    lp.y = dp(ctx, 96)
    return lp
  }

  /**
   * 把传入内容推进面板。传入格式：
   *   含 `\u0001` → 最后一个 `\u0001` 之后是 JSON 状态板，逐项刷新，留空的行退回占位词；
   *   否则 → 第一行作标题，其余行作正文。
   */
  private fun apply(text: String) {
    val sep = text.lastIndexOf('\u0001')
    if (sep >= 0) {
      applyState(text.substring(sep + 1))
      return
    }
    // Example: "  Live\nline one\nline two " gives the title "Live" and the body "line one\nline
    // two"; empty parts fall back to the placeholders.
    val trimmed = text.trim()
    val cut = trimmed.indexOf('\n')
    val head = if (cut < 0) trimmed else trimmed.substring(0, cut)
    val body = if (cut < 0) "" else trimmed.substring(cut + 1).trim()
    titleView?.text = head.ifEmpty { "直播中" }
    lineView?.text = body.ifEmpty { "等待播报" }
    pillText?.text = head.ifEmpty { "直播中" }
  }

  private fun applyState(json: String) {
    // Malformed JSON drops the whole update, and every view keeps its previous content.
    val obj = try { JSONObject(json) } catch (e: Throwable) { null } ?: return
    val clock = obj.optString("clock", "00:00")
    val status = obj.optString("status", "正在连接弹幕")
    val tone = obj.optString("tone", "wait")
    // ifBlank also covers a key that is present but empty or whitespace, which optString's default
    // alone would not replace.
    val line = obj.optString("line", "").ifBlank { "等待播报" }
    val next = obj.optString("next", "").ifBlank { "暂无" }
    val danmaku = obj.optString("danmaku", "").ifBlank { "还没有" }
    val pending = obj.optInt("pending", 0)
    // 传入的暂停态：既同步按钮，也对齐浮窗自身的 pausedUi。
    pausedUi = obj.optBoolean("paused", false)

    titleView?.text = "直播中  $clock"
    statusView?.text = status
    statusView?.setTextColor(Color.parseColor(toneColor(tone)))
    lineView?.text = line
    // pending 3 gives "下一句 · 还有 3 句"; 0 or 1 keeps the plain label.
    nextLabel?.text = if (pending > 1) "下一句 · 还有 $pending 句" else "下一句"
    nextView?.text = next
    danmakuView?.text = danmaku
    paintPauseBtn()
    // The pill shows only the clock after its dot, replacing any title set through apply().
    pillText?.text = " " + clock
    paintDot(pillDot, tone)
    paintDot(headDot, tone)
  }

  private fun paintPauseBtn() {
    pauseBtn?.text = if (pausedUi) "继续播报" else "暂停播报"
  }

  /**
   * 在胶囊与面板两个形态间切换，窗口宽度、内边距与背景随之变；
   * 折叠成胶囊时得显式改 width（固定值会裹着一块空白盒子）。
   */
  private fun setCollapsed(value: Boolean) {
    // Visibility flips even without a window; the width, padding and background changes need
    // params, app and root.
    collapsed = value
    pill?.visibility = if (value) View.VISIBLE else View.GONE
    panel?.visibility = if (value) View.GONE else View.VISIBLE
    val lp = params ?: return
    val ctx = app ?: return
    val view = root ?: return
    // The panel goes back to a fixed 292dp; the pill uses WRAP_CONTENT so the window shrinks to
    // fit it.
    lp.width = if (value) WindowManager.LayoutParams.WRAP_CONTENT else dp(ctx, 292)
    // 面板才要内边距 + 卡片底；胶囊自己是整圆，外框多余。
    val pad = if (value) 0 else dp(ctx, 14)
    view.setPadding(pad, pad, pad, pad)
    if (value) {
      view.background = null
    } else {
      view.background = roundRect(ctx, "#F20B0D14", 20, "#66A24DFF", 1)
    }
    try {
      wm?.updateViewLayout(view, lp)
    } catch (e: Throwable) {
    }
  }

  /** 按住拖动换位置；未移动的抬起按命中节点的 tag 分发点击。 */
  private fun drag(lp: WindowManager.LayoutParams): View.OnTouchListener {
    // This state lives in the closure, so each listener tracks its own gesture from one
    // ACTION_DOWN to the next.
    var startX = 0
    var startY = 0
    var downX = 0f
    var downY = 0f
    var moved = false
    return View.OnTouchListener { v, e ->
      val manager = wm ?: return@OnTouchListener false
      when (e.action) {
        MotionEvent.ACTION_DOWN -> {
          downX = e.rawX
          downY = e.rawY
          // The move is computed from the window position at press time plus the finger's total
          // displacement, not by adding up deltas.
          startX = lp.x
          startY = lp.y
          moved = false
          true
        }
        MotionEvent.ACTION_MOVE -> {
          val dx = (e.rawX - downX).toInt()
          val dy = (e.rawY - downY).toInt()
          // The threshold is 8 raw pixels on either axis. Once moved is set it stays true until
          // the next DOWN, so a drag that returns to its start still does not click.
          if (Math.abs(dx) > 8 || Math.abs(dy) > 8) {
            moved = true
          }
          // 窗口锚在 END 上：手指右移 → 要让面板跟着往右，即 x 减小。
          lp.x = startX - dx
          lp.y = startY + dy
          try {
            manager.updateViewLayout(v, lp)
          } catch (ex: Throwable) {
          }
          true
        }
        MotionEvent.ACTION_UP -> {
          // e.x and e.y are relative to the root view, which is the coordinate space hitTag
          // expects at its top level.
          if (!moved) {
            // 这是原生视图树，点击按命中节点的 tag 分发。
            when (hitTag(v, e.x, e.y)) {
              "expand" -> setCollapsed(false)
              "fold" -> {
                // 收起前先收键盘，把输入态拆干净了再把面板收走。
                setInputFocus(false)
                setCollapsed(true)
              }
              "toggle_play" -> {
                // UI 立即翻转，之后由 applyState 传入的 paused 校正。
                synchronized(this) { pendingAction = "toggle_play" }
                // An optimistic flip; the next applyState overwrites pausedUi with the caller's
                // paused value.
                pausedUi = !pausedUi
                paintPauseBtn()
              }
              "interject_send" -> queueInterject()
              "interject_focus" -> setInputFocus(true)
              "home" -> openApp()
            }
          }
          true
        }
        else -> false
      }
    }
  }

  /** 先找最上层、最深处的可见带 tag 节点，找不到再用自身 tag。 */
  private fun hitTag(view: View, x: Float, y: Float): String? {
    // Hidden subtrees, such as the panel while collapsed, can never match.
    if (view.visibility != View.VISIBLE) {
      return null
    }
    if (view is ViewGroup) {
      // 后绘制的在上层，倒序才先命中上面的。
      for (i in view.childCount - 1 downTo 0) {
        val child = view.getChildAt(i)
        if (child.visibility != View.VISIBLE) {
          continue
        }
        // Converts to child coordinates: a child at left 40 and top 100 touched at (50,110) is
        // tested at (10,10).
        val cx = x - child.left
        val cy = y - child.top
        if (cx < 0 || cy < 0 || cx >= child.width || cy >= child.height) {
          continue
        }
        val inner = hitTag(child, cx, cy)
        if (inner != null) {
          return inner
        }
      }
    }
    // Returns null for a view without a String tag, so an untagged tap does nothing.
    return view.tag as? String
  }

  private fun openApp() {
    val ctx = app ?: return
    val pm = ctx.packageManager
    // Returns silently if the package has no launcher activity.
    val intent = pm.getLaunchIntentForPackage(ctx.packageName) ?: return
    intent.addFlags(
      Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    )
    ctx.startActivity(intent)
  }

  /**
   * A GradientDrawable background is used so paintDot can recolor it later; the pill and the
   * header each get their own dot and drawable.
   */
  private fun liveDot(ctx: Context): View {
    return View(ctx).apply {
      val size = dp(ctx, 8)
      background = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(Color.parseColor("#FFC873"))
      }
      layoutParams = LinearLayout.LayoutParams(size, size).apply {
        gravity = Gravity.CENTER_VERTICAL
        marginEnd = dp(ctx, 8)
      }
    }
  }

  private fun paintDot(view: View?, tone: String) {
    // Views whose background is not a GradientDrawable are left untouched.
    val draw = view?.background as? GradientDrawable ?: return
    draw.setColor(Color.parseColor(toneColor(tone)))
  }

  /**
   * Any tone other than "ok" or "bad", including "wait", maps to the color the dots start with.
   */
  private fun toneColor(tone: String): String = when (tone) {
    "ok" -> "#43E7C5"
    "bad" -> "#FF8A97"
    else -> "#FFC873"
  }

  private fun sectionLabel(ctx: Context, text: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      setTextColor(Color.parseColor("#8B90A8"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      letterSpacing = 0.04f
    }
  }

  private fun contentBlock(ctx: Context): LinearLayout {
    return LinearLayout(ctx).apply {
      orientation = LinearLayout.VERTICAL
      val ph = dp(ctx, 12)
      val pv = dp(ctx, 10)
      setPadding(ph, pv, ph, pv)
      background = roundRect(ctx, "#CC161824", 14)
    }
  }

  /**
   * "—" is shown until the first apply() or applyState() replaces it.
   */
  private fun bodyText(ctx: Context, maxLines: Int): TextView {
    return TextView(ctx).apply {
      setTextColor(Color.parseColor("#F4F5FA"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
      setLineSpacing(dp(ctx, 2).toFloat(), 1.15f)
      this.maxLines = maxLines
      ellipsize = TextUtils.TruncateAt.END
      text = "—"
    }
  }

  /**
   * The tag is how taps reach this chip: drag() dispatches on it through hitTag.
   */
  private fun chip(ctx: Context, text: String, tag: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      this.tag = tag
      setTextColor(Color.parseColor("#C9B8FF"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setPadding(dp(ctx, 12), dp(ctx, 6), dp(ctx, 12), dp(ctx, 6))
      background = roundRect(ctx, "#336A4CFF", 999, "#669F7BFF", 1)
    }
  }

  private fun primaryButton(ctx: Context, text: String, tag: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      this.tag = tag
      gravity = Gravity.CENTER
      setTextColor(Color.WHITE)
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
      background = roundRect(ctx, intArrayOf(Color.parseColor("#FF6A4CFF"), Color.parseColor("#FFA24DFF")), 14)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
    }
  }

  private fun ghostButton(ctx: Context, text: String, tag: String): TextView {
    return TextView(ctx).apply {
      this.text = text
      this.tag = tag
      gravity = Gravity.CENTER
      setTextColor(Color.parseColor("#E8E4FF"))
      setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
      typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
      setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
      background = roundRect(ctx, "#336A4CFF", 14, "#889F7BFF", 1)
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
      )
    }
  }

  /**
   * The stroke is drawn only when both a color and a positive width are given.
   */
  private fun roundRect(ctx: Context, color: String, radiusDp: Int, stroke: String? = null, strokeDp: Int = 0): GradientDrawable {
    return GradientDrawable().apply {
      setColor(Color.parseColor(color))
      cornerRadius = dp(ctx, radiusDp).toFloat()
      if (stroke != null && strokeDp > 0) {
        setStroke(dp(ctx, strokeDp), Color.parseColor(stroke))
      }
    }
  }

  /**
   * The gradient runs from top-left to bottom-right across the given colors.
   */
  private fun roundRect(ctx: Context, colors: IntArray, radiusDp: Int): GradientDrawable {
    return GradientDrawable(GradientDrawable.Orientation.TL_BR, colors).apply {
      cornerRadius = dp(ctx, radiusDp).toFloat()
    }
  }

  /**
   * Full-width, wrap-height params whose top margin gives the vertical spacing between panel
   * sections.
   */
  private fun gap(ctx: Context, topDp: Int): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
      topMargin = dp(ctx, topDp)
    }
  }

  /**
   * Converts dp to pixels and truncates: at density 2.75, 14dp is 38.5, which becomes 38.
   */
  private fun dp(ctx: Context, value: Int): Int {
    return TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      value.toFloat(),
      ctx.resources.displayMetrics,
    ).toInt()
  }
}
