/*
 * Turns touches on a full-screen overlay into key events for the host activity, and lets the user
 * rearrange the controls. onTouchEvent routes each pointer. Outside edit mode, press, moveKnob and
 * release send key downs and ups and record the held control in touches. In edit mode, drag moves
 * the control picked on ACTION_DOWN, and editTap opens a settings dialog or the
 * predefined-controls list. The buttons and joysticks lists are the shared state: onDraw paints
 * them, the dialogs change them, and saveGamepadLayout and loadGamepadLayout write and read them
 * as one JSON string per orientation in shared preferences. initKeyboardButtons has to run before
 * initPredefinedButtonsDialog, because the dialog copies the key names it builds.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref
import kotlin.math.hypot
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * A gamepad drawn over the game. Its buttons and joysticks turn touches into key events for the
 * hosting activity. A long press on empty space enters or leaves the edit mode, where controls are
 * dragged, set up in dialogs and added; the layout is saved once per screen orientation.
 */
class VirtualGamepadView(context: Context) : View(context) {

  /**
   * Saved by name, so a saved name that no longer exists makes Shape.valueOf throw on load; the
   * shape spinner lists the names in declaration order and maps positions through ordinal.
   */
  enum class Shape { CIRCLE, ROUNDED_RECTANGLE, RECTANGLE }

  /** A button; x and y are its top left corner, sizes are pixels. */
  class GamepadButton(
    var x: Float,
    var y: Float,
    var width: Float,
    var height: Float,
    var keyCode: Int
  ) {
    /**
     * Opaque RGB; transparency comes from alpha, 0 to 255, which onDraw applies after the colour.
     */
    var color = Color.rgb(70, 70, 90)
    var alpha = 180
    /**
     * In pixels, and used only when shape is ROUNDED_RECTANGLE.
     */
    var cornerRadius = 0f
    var shape = Shape.CIRCLE
    /**
     * When set, drag leaves the button in place and its edit frame is drawn red.
     */
    var isUnmovable = false
    /**
     * True while a pointer holds the button, so onDraw draws it more opaque; never saved.
     */
    internal var isPressed = false

    /**
     * Hit test on the bounding box with inclusive edges, so a CIRCLE button also takes touches in
     * its corners.
     */
    internal fun contains(px: Float, py: Float) =
      px >= x && px <= x + width && py >= y && py <= y + height
  }

  /** A joystick; x and y are its centre and the knob sits knobX, knobY away from it. */
  class Joystick(var x: Float, var y: Float, var outerCircleRadius: Float, var knobRadius: Float) {
    var color = Color.rgb(160, 160, 180)
    /**
     * 0 to 255; the outer circle is drawn at half of it and the knob at full, and it is saved
     * under the key "alpha".
     */
    internal var opacity = 180
    /**
     * Offset of the knob from the centre, clamped by moveKnob to at most outerCircleRadius, and
     * reset to zero on release.
     */
    internal var knobX = 0f
    internal var knobY = 0f
    /**
     * Direction keys currently held down, so setDirectionKeys sends only the changes.
     */
    internal val pressedKeys = mutableSetOf<Int>()

    fun setAlpha(alpha: Int) {
      opacity = alpha
    }

    /**
     * Inclusive circle test: a touch exactly on the rim counts.
     */
    internal fun contains(px: Float, py: Float) = hypot(px - x, py - y) <= outerCircleRadius
  }

  val density = resources.displayMetrics.density
  /**
   * In both lists a later entry wins controlAt's hit test and is drawn over earlier ones of its
   * kind.
   */
  internal val buttons = mutableListOf<GamepadButton>()
  internal val joysticks = mutableListOf<Joystick>()
  /**
   * Redraws on every change so the edit frames appear or vanish at once.
   */
  internal var isEditMode = false
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Parallel lists filled by initKeyboardButtons: the name at an index labels the key code at the
   * same index.
   */
  private var keyCodeNames = listOf<String>()
  private val keyCodeValues = mutableListOf<Int>()
  /**
   * Built by initPredefinedButtonsDialog; while null, a tap on empty space in edit mode opens
   * nothing.
   */
  private var predefinedButtonsDialog: AlertDialog? = null
  /**
   * Orientation of the loaded layout; layoutKey picks the saved entry by it and loadOrientation
   * compares the screen against it.
   */
  private var orientation = resources.configuration.orientation

  // Pointer id to the button or joystick that the finger holds.
  private val touches = HashMap<Int, Any>()
  /**
   * Control under the first finger, picked on ACTION_DOWN; drag moves it and editTap opens its
   * dialog, and null stands for empty space.
   */
  private var editTarget: Any? = null
  /**
   * Where the first finger went down; for an empty-space tap, editTap overwrites it with the lift
   * point, which the predefined list uses as the new control's centre.
   */
  private var downX = 0f
  private var downY = 0f
  /**
   * Last position drag applied, so each move adds only the change since the previous event.
   */
  private var lastX = 0f
  private var lastY = 0f
  /**
   * Set once the first finger moves beyond touchSlop; it cancels the long press and lets drag move
   * the target.
   */
  private var dragged = false
  /**
   * Set when the long press fired, so the ACTION_UP that ends it does not also count as a tap.
   */
  private var longPressed = false
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Posted on ACTION_DOWN over empty space and cancelled by a second finger, by moving past the
   * slop or by lifting; when it fires, edit mode toggles.
   */
  private val longPress = Runnable {
    longPressed = true
    isEditMode = !isEditMode
  }
  /**
   * Shared by all drawing; onDraw sets style, colour and alpha again for each shape.
   */
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

  /**
   * Scales by density: 56 at density 2 gives 112 px.
   */
  fun sdpToPx(value: Int): Float = value * density

  // Sizes of the default controls and of the ones the predefined-buttons dialog adds.
  private val buttonSize = sdpToPx(56)
  private val outerRadius = sdpToPx(60)
  private val knobRadius = sdpToPx(25)

  /**
   * Truncates toward zero: 111 px at density 2 gives 55.
   */
  private fun pxToSdp(value: Float) = (value / density).toInt()

  /**
   * Down time and event time are both now, with repeat count 0; when the context is not an
   * Activity, no key is sent.
   */
  private fun sendKey(action: Int, keyCode: Int) {
    val now = SystemClock.uptimeMillis()
    (context as? Activity)?.dispatchKeyEvent(KeyEvent(now, now, action, keyCode, 0))
  }

  /**
   * Joysticks are checked before buttons, so a joystick's circle takes the touch even where a
   * button overlaps it; null means empty space.
   */
  private fun controlAt(x: Float, y: Float): Any? =
    joysticks.lastOrNull { it.contains(x, y) } ?: buttons.lastOrNull { it.contains(x, y) }

  /**
   * Action index picks the pointer that went down or up, while ACTION_MOVE reads every pointer
   * itself. The event is always consumed and the view redrawn.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean {
    val index = event.actionIndex
    val x = event.getX(index)
    val y = event.getY(index)
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = x
        downY = y
        lastX = x
        lastY = y
        dragged = false
        longPressed = false
        editTarget = controlAt(x, y)
        // Only empty space starts the long-press timer, so holding a control never toggles edit
        // mode.
        if (editTarget == null) {
          postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
        if (!isEditMode) press(event.getPointerId(index), x, y)
      }
      MotionEvent.ACTION_POINTER_DOWN -> {
        // A second finger means the gesture is not a long press.
        removeCallbacks(longPress)
        if (!isEditMode) press(event.getPointerId(index), x, y)
      }
      MotionEvent.ACTION_MOVE -> {
        // Measured for pointer index 0 against the down point; once past touchSlop the gesture
        // stays a drag until the next ACTION_DOWN.
        if (!dragged && hypot(event.x - downX, event.y - downY) > touchSlop) {
          dragged = true
          removeCallbacks(longPress)
        }
        if (isEditMode) {
          drag(event.x, event.y)
        } else {
          // Every pointer holding a joystick moves its knob, so two sticks can be steered at once;
          // buttons ignore moves and stay pressed until their finger lifts.
          for (i in 0 until event.pointerCount) {
            (touches[event.getPointerId(i)] as? Joystick)?.let { moveKnob(it, event.getX(i), event.getY(i)) }
          }
        }
      }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> {
        removeCallbacks(longPress)
        // remove gives null for a pointer that pressed empty space, and release ignores null.
        release(touches.remove(event.getPointerId(index)))
        // Only the last finger lifting in edit mode counts as a tap, and not when its hold has
        // just toggled edit mode.
        if (isEditMode && event.actionMasked == MotionEvent.ACTION_UP && !longPressed) editTap(x, y)
      }
      MotionEvent.ACTION_CANCEL -> {
        removeCallbacks(longPress)
        // Releases every held control, so no key stays down after the system cancels the gesture.
        touches.values.forEach { release(it) }
        touches.clear()
      }
    }
    invalidate()
    return true
  }

  /**
   * Only a hit records the pointer in touches. A joystick's knob jumps straight to the touch
   * point, so direction keys can go down on the first touch.
   */
  private fun press(pointerId: Int, x: Float, y: Float) {
    when (val control = controlAt(x, y)) {
      is GamepadButton -> {
        touches[pointerId] = control
        control.isPressed = true
        sendKey(KeyEvent.ACTION_DOWN, control.keyCode)
      }
      is Joystick -> {
        touches[pointerId] = control
        moveKnob(control, x, y)
      }
    }
  }

  /**
   * Undoes press: a button sends its key up; a joystick recentres its knob and lets go of every
   * direction key it holds.
   */
  private fun release(control: Any?) {
    when (control) {
      is GamepadButton -> {
        control.isPressed = false
        sendKey(KeyEvent.ACTION_UP, control.keyCode)
      }
      is Joystick -> {
        control.knobX = 0f
        control.knobY = 0f
        setDirectionKeys(control, emptySet())
      }
    }
  }

  /** The knob follows the finger within the outer circle; past a dead zone it holds a direction. */
  private fun moveKnob(joystick: Joystick, x: Float, y: Float) {
    var dx = x - joystick.x
    var dy = y - joystick.y
    val distance = hypot(dx, dy)
    // Clamps to the rim while keeping the direction: with radius 60 and the finger at (120, 0)
    // from the centre, both axes scale by 60/120, giving (60, 0).
    if (distance > joystick.outerCircleRadius) {
      dx *= joystick.outerCircleRadius / distance
      dy *= joystick.outerCircleRadius / distance
    }
    joystick.knobX = dx
    joystick.knobY = dy
    // The dead zone is 30% of the radius, 18 px for 60. An offset of (30, -30) passes it on both
    // axes and holds RIGHT and UP together, while (10, -30) holds only UP.
    val deadZone = joystick.outerCircleRadius * 0.3f
    val keys = mutableSetOf<Int>()
    if (dx < -deadZone) keys += KeyEvent.KEYCODE_DPAD_LEFT
    if (dx > deadZone) keys += KeyEvent.KEYCODE_DPAD_RIGHT
    if (dy < -deadZone) keys += KeyEvent.KEYCODE_DPAD_UP
    if (dy > deadZone) keys += KeyEvent.KEYCODE_DPAD_DOWN
    setDirectionKeys(joystick, keys)
  }

  /**
   * Sends key ups for directions given up before key downs for new ones, then stores the new set;
   * an empty set releases everything.
   */
  private fun setDirectionKeys(joystick: Joystick, keys: Set<Int>) {
    for (key in joystick.pressedKeys - keys) sendKey(KeyEvent.ACTION_UP, key)
    for (key in keys - joystick.pressedKeys) sendKey(KeyEvent.ACTION_DOWN, key)
    joystick.pressedKeys.clear()
    joystick.pressedKeys.addAll(keys)
  }

  private fun drag(x: Float, y: Float) {
    // Movement within touchSlop never moves a control. The first move past it applies the whole
    // distance from the down point, since lastX and lastY still hold that point, so the control
    // keeps its offset under the finger.
    if (!dragged) return
    when (val target = editTarget) {
      is GamepadButton -> if (!target.isUnmovable) {
        target.x += x - lastX
        target.y += y - lastY
      }
      is Joystick -> {
        target.x += x - lastX
        target.y += y - lastY
      }
    }
    lastX = x
    lastY = y
  }

  private fun editTap(x: Float, y: Float) {
    val target = editTarget
    // A drag ends in a save only when it had a target, and a drag over empty space opens nothing.
    // Without a drag, a tap on a control opens its dialog, and a tap on empty space opens the
    // predefined list.
    when {
      dragged -> if (target != null) saveGamepadLayout()
      target is GamepadButton -> showButtonDialog(target)
      target is Joystick -> showJoystickDialog(target)
      else -> {
        downX = x
        downY = y
        predefinedButtonsDialog?.show()
      }
    }
  }

  /**
   * Joysticks are drawn first, so buttons appear on top of them.
   */
  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    val outline = sdpToPx(2)
    for (joystick in joysticks) {
      paint.style = Paint.Style.FILL
      paint.color = joystick.color
      // Assigned after color, which also sets the alpha: opacity 180 draws the outer circle at 90
      // and the knob at 180.
      paint.alpha = joystick.opacity / 2
      canvas.drawCircle(joystick.x, joystick.y, joystick.outerCircleRadius, paint)
      paint.alpha = joystick.opacity
      canvas.drawCircle(joystick.x + joystick.knobX, joystick.y + joystick.knobY, joystick.knobRadius, paint)
      if (isEditMode) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outline
        paint.color = Color.YELLOW
        canvas.drawCircle(joystick.x, joystick.y, joystick.outerCircleRadius, paint)
      }
    }
    for (button in buttons) {
      // Every shape fills this box, so a CIRCLE in a box that is not square is drawn as an
      // ellipse.
      val rect = RectF(button.x, button.y, button.x + button.width, button.y + button.height)
      paint.style = Paint.Style.FILL
      paint.color = button.color
      // A pressed button is drawn more opaque than a released one.
      paint.alpha = if (button.isPressed) min(255, button.alpha + 75) else button.alpha
      when (button.shape) {
        Shape.CIRCLE -> canvas.drawOval(rect, paint)
        Shape.ROUNDED_RECTANGLE -> canvas.drawRoundRect(rect, button.cornerRadius, button.cornerRadius, paint)
        Shape.RECTANGLE -> canvas.drawRect(rect, paint)
      }
      // A name from the configured list is preferred; other keys show the platform name without
      // its prefix, so KEYCODE_ENTER reads ENTER.
      val index = keyCodeValues.indexOf(button.keyCode)
      val name =
        if (index >= 0) keyCodeNames[index] else KeyEvent.keyCodeToString(button.keyCode).removePrefix("KEYCODE_")
      // Black text on colours with luminance above 0.5, white otherwise.
      paint.color = if (Color.luminance(button.color) > 0.5f) Color.BLACK else Color.WHITE
      paint.textAlign = Paint.Align.CENTER
      // Fits the text by height and by length: a 56 px button labelled ENTER gets min(19.6, 56 ×
      // 1.3 / 5 = 14.56) = 14.56. maxOf keeps an empty name from dividing by zero.
      paint.textSize = min(button.height * 0.35f, button.width * 1.3f / maxOf(name.length, 1))
      // ascent is negative, so subtracting half of descent plus ascent moves the baseline down
      // until the text sits centred in the box.
      canvas.drawText(name, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2, paint)
      if (isEditMode) {
        // Yellow frames a control that can be moved, red one that is locked.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = outline
        paint.color = if (button.isUnmovable) Color.RED else Color.YELLOW
        // The frame is a rectangle for every shape.
        canvas.drawRect(rect, paint)
      }
    }
  }

  /**
   * Every orientation but landscape, undefined included, shares the portrait entry.
   */
  private fun layoutKey() =
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) "layout_landscape" else "layout_portrait"

  private fun preferences() = context.getSharedPreferences("gamepad_layout", Context.MODE_PRIVATE)

  /**
   * Writes the whole layout as one JSON string under the current orientation's key, replacing the
   * old one. Knob offsets and pressed states are left out. apply updates the preferences in memory
   * at once and writes to disk in the background.
   */
  fun saveGamepadLayout() {
    val buttonArray = JSONArray()
    for (button in buttons) {
      buttonArray.put(
        JSONObject()
          .put("x", button.x.toDouble())
          .put("y", button.y.toDouble())
          .put("width", button.width.toDouble())
          .put("height", button.height.toDouble())
          .put("cornerRadius", button.cornerRadius.toDouble())
          .put("color", button.color)
          .put("alpha", button.alpha)
          .put("shape", button.shape.name)
          .put("keyCode", button.keyCode)
          .put("isUnmovable", button.isUnmovable))
    }
    val joystickArray = JSONArray()
    for (joystick in joysticks) {
      joystickArray.put(
        JSONObject()
          .put("x", joystick.x.toDouble())
          .put("y", joystick.y.toDouble())
          .put("outerCircleRadius", joystick.outerCircleRadius.toDouble())
          .put("knobRadius", joystick.knobRadius.toDouble())
          .put("color", joystick.color)
          .put("alpha", joystick.opacity))
    }
    val layout = JSONObject().put("buttons", buttonArray).put("joysticks", joystickArray)
    preferences().edit().putString(layoutKey(), layout.toString()).apply()
  }

  /** Loads the saved layout of the current orientation, or the default one when none is saved. */
  fun loadGamepadLayout() {
    // Read first, so layoutKey names the entry for the orientation now on screen and
    // loadOrientation sees no change afterwards.
    orientation = resources.configuration.orientation
    // Held controls are released before the lists are cleared, so a key up goes out for every key
    // still down.
    touches.values.forEach { release(it) }
    touches.clear()
    buttons.clear()
    joysticks.clear()
    val saved = preferences().getString(layoutKey(), null)
    // Nothing has been saved for this orientation yet: the defaults are used, and they stay
    // unsaved until the first edit.
    if (saved == null) {
      loadDefaultLayout()
    } else {
      // Every key is required. A non-JSON string or a missing key makes the org.json getters
      // throw, and an unknown shape name makes valueOf throw; either way the controls read so far
      // stay in the lists.
      val layout = JSONObject(saved)
      val buttonArray = layout.getJSONArray("buttons")
      for (i in 0 until buttonArray.length()) {
        val item = buttonArray.getJSONObject(i)
        buttons += GamepadButton(
          item.getDouble("x").toFloat(),
          item.getDouble("y").toFloat(),
          item.getDouble("width").toFloat(),
          item.getDouble("height").toFloat(),
          item.getInt("keyCode")
        ).apply {
          cornerRadius = item.getDouble("cornerRadius").toFloat()
          color = item.getInt("color")
          alpha = item.getInt("alpha")
          shape = Shape.valueOf(item.getString("shape"))
          isUnmovable = item.getBoolean("isUnmovable")
        }
      }
      val joystickArray = layout.getJSONArray("joysticks")
      for (i in 0 until joystickArray.length()) {
        val item = joystickArray.getJSONObject(i)
        joysticks += Joystick(
          item.getDouble("x").toFloat(),
          item.getDouble("y").toFloat(),
          item.getDouble("outerCircleRadius").toFloat(),
          item.getDouble("knobRadius").toFloat()
        ).apply {
          color = item.getInt("color")
          // The saved "alpha" holds the joystick's opacity.
          setAlpha(item.getInt("alpha"))
        }
      }
    }
    invalidate()
  }

  /**
   * Places controls by the screen size in pixels with a 16 sdp margin: the joystick at bottom
   * left, ENTER in the bottom right corner, ESCAPE above it and SHIFT_LEFT to its left. On a 640 ×
   * 360 px screen at density 1, the top left corners are ENTER (568, 288), ESCAPE (568, 216) and
   * SHIFT_LEFT (496, 288).
   */
  private fun loadDefaultLayout() {
    val width = resources.displayMetrics.widthPixels.toFloat()
    val height = resources.displayMetrics.heightPixels.toFloat()
    val margin = sdpToPx(16)
    val size = buttonSize
    joysticks += Joystick(margin + outerRadius, height - margin - outerRadius, outerRadius, knobRadius)
    buttons += GamepadButton(width - margin - size, height - margin - size, size, size, KeyEvent.KEYCODE_ENTER)
      .apply { color = Color.rgb(40, 120, 60) }
    buttons += GamepadButton(width - margin - size, height - 2 * (margin + size), size, size, KeyEvent.KEYCODE_ESCAPE)
      .apply { color = Color.rgb(150, 40, 40) }
    buttons += GamepadButton(width - 2 * (margin + size), height - margin - size, size, size, KeyEvent.KEYCODE_SHIFT_LEFT)
      .apply { color = Color.rgb(40, 70, 150) }
  }

  /** Switches to the other orientation's layout when the screen was turned. */
  fun loadOrientation() {
    // Does nothing when the orientation is unchanged, so other configuration changes keep the
    // layout and any held keys.
    if (resources.configuration.orientation != orientation) loadGamepadLayout()
  }

  /** The keys a button can send, ordered by name. */
  fun initKeyboardButtons() {
    // Keyed by code, so when two names give the same code, only the one listed last is kept.
    val keys = HashMap<Int, String>()
    for (name in resources.getStringArray(R.array.key_array)) {
      keys[KeyEvent.keyCodeFromString("KEYCODE_$name")] = name
    }
    // The sorted entries are split into the name list and the code list, which must stay in the
    // same order.
    val entries = keys.entries.sortedWith(ValueComparator())
    keyCodeNames = entries.map { it.value }
    keyCodeValues.clear()
    keyCodeValues.addAll(entries.map { it.key })
  }

  /** The dialog that a tap on empty space opens in edit mode: a joystick or a key's button. */
  fun initPredefinedButtonsDialog() {
    // Position 0 is the joystick and position i is the key at keyCodeValues[i - 1]. The names are
    // copied now, so a later initKeyboardButtons call shows up only after this runs again.
    val items = arrayOf(resources.getString(R.string.joystick)) + keyCodeNames
    predefinedButtonsDialog = AlertDialog.Builder(context)
      .setItems(items) { _, which ->
        if (which == 0) {
          joysticks += Joystick(downX, downY, outerRadius, knobRadius)
        } else {
          // Centres the button on downX, downY: a tap at (100, 150) with a 56 px size gives a top
          // left corner of (72, 122).
          val half = buttonSize / 2
          buttons += GamepadButton(downX - half, downY - half, buttonSize, buttonSize, keyCodeValues[which - 1])
        }
        saveGamepadLayout()
        invalidate()
      }
      .create()
  }

  /** The corner radius row shows only for a rounded rectangle. */
  fun updateShapeRelatedVisibility(layout: LinearLayout, shape: Shape) {
    // Found by tag, so a layout without that row, such as the joystick dialog's, is left alone.
    layout.findViewWithTag<View>("cornerRadiusLayoutTag")?.visibility =
      if (shape == Shape.ROUNDED_RECTANGLE) VISIBLE else GONE
  }

  /**
   * Shows 0–255 as a truncated percent: 180 gives 70.
   */
  private fun opacityLabel(alpha: Int) =
    label(resources.getString(R.string.opacity_percent, (alpha / 255f * 100).toInt()))

  private fun label(text: String, tag: String? = null) =
    TextView(context).apply {
      this.text = text
      this.tag = tag
    }

  /**
   * Adds the optional label to parent, then the bar below it. The listener factory receives the
   * bar so the listener can refer to it, and the bar is returned for further setup.
   */
  private fun addBar(
    parent: LinearLayout,
    max: Int,
    progress: Int,
    label: TextView? = null,
    tag: String? = null,
    listener: (SeekBar) -> SeekBar.OnSeekBarChangeListener
  ): SeekBar {
    label?.let { parent.addView(it) }
    val bar = SeekBar(context)
    bar.max = max
    bar.progress = progress
    bar.tag = tag
    bar.setOnSeekBarChangeListener(listener(bar))
    parent.addView(bar)
    return bar
  }

  /** The colour preview and, below it, the red, green and blue bars that the listeners drive. */
  private fun addColorBars(layout: LinearLayout, color: Int, listeners: List<(View, SeekBar) -> SeekBar.OnSeekBarChangeListener>) {
    val preview = View(context)
    preview.setBackgroundColor(color)
    preview.minimumHeight = sdpToPx(32).toInt()
    layout.addView(preview)
    val channels = listOf(Color.red(color), Color.green(color), Color.blue(color))
    for ((i, tint) in listOf(Color.RED, Color.GREEN, Color.BLUE).withIndex()) {
      // Bar i starts at channel i of color and gets the listener built by listeners[i], which also
      // receives the shared preview.
      addBar(layout, 255, channels[i]) { listeners[i](preview, it) }.progressTintList = ColorStateList.valueOf(tint)
    }
  }

  private fun newDialogLayout() =
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      val padding = sdpToPx(16).toInt()
      setPadding(padding, padding, padding, padding)
    }

  /**
   * OK has no handler and only closes the dialog. On any dismiss, whether by OK, back or a touch
   * outside, the layout is saved only if something set isChanged, and the view is redrawn either
   * way.
   */
  private fun showDialog(layout: LinearLayout, isChanged: Ref.BooleanRef) {
    AlertDialog.Builder(context)
      .setView(ScrollView(context).apply { addView(layout) })
      .setPositiveButton(android.R.string.ok, null)
      .setOnDismissListener {
        if (isChanged.element) saveGamepadLayout()
        invalidate()
      }
      .show()
  }

  private fun showButtonDialog(button: GamepadButton) {
    // One flag shared by every listener and by the lock box in this dialog.
    val isChanged = Ref.BooleanRef()
    val layout = newDialogLayout()
    // The order of adding fixes the bar positions: red, green, blue, opacity, width, height, then
    // corner radius.
    addColorBars(layout, button.color, listOf(
      { preview, bar -> RedButtonSeekBarListener(button, preview, bar, isChanged) },
      { preview, bar -> GreenButtonSeekBarListener(button, preview, bar, isChanged) },
      { preview, bar -> BlueButtonSeekBarListener(button, preview, bar, isChanged) }))
    val opacity = opacityLabel(button.alpha)
    addBar(layout, 255, button.alpha, opacity) { OpacitySeekBarListener(button, opacity, it, isChanged) }
    val width = label(resources.getString(R.string.width_dp, pxToSdp(button.width)))
    addBar(layout, 200, pxToSdp(button.width), width) { WidthSeekBarListener(button, this, width, it, isChanged) }
    val height = label(resources.getString(R.string.height_dp, pxToSdp(button.height)), "heightTextViewTag")
    // The height bar starts disabled for a CIRCLE.
    addBar(layout, 200, pxToSdp(button.height), height, "heightSeekBarTag") {
      HeightSeekBarListener(button, this, height, it, isChanged)
    }.isEnabled = button.shape != Shape.CIRCLE
    // The corner radius label and bar share one tagged row, so updateShapeRelatedVisibility hides
    // both together.
    val cornerRow = LinearLayout(context)
    cornerRow.orientation = LinearLayout.VERTICAL
    cornerRow.tag = "cornerRadiusLayoutTag"
    layout.addView(cornerRow)
    val corner = label(resources.getString(R.string.corner_radius_dp, pxToSdp(button.cornerRadius)))
    addBar(cornerRow, 100, pxToSdp(button.cornerRadius), corner) {
      CornerRadiusSeekBarListener(button, this, corner, it, isChanged)
    }
    val shapeSpinner = Spinner(context)
    shapeSpinner.adapter =
      ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Shape.values().map { it.name })
    // The selection is set before the listener is attached.
    shapeSpinner.setSelection(button.shape.ordinal, false)
    shapeSpinner.onItemSelectedListener = ShapeSpinnerListener(button, layout, this, shapeSpinner, isChanged)
    layout.addView(shapeSpinner)
    val keySpinner = Spinner(context)
    keySpinner.adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, keyCodeNames)
    // A key missing from the list shows the first name, without changing the button's key.
    keySpinner.setSelection(maxOf(keyCodeValues.indexOf(button.keyCode), 0), false)
    keySpinner.onItemSelectedListener = KeyCodeSpinnerListener(button, keyCodeValues, isChanged, keySpinner)
    layout.addView(keySpinner)
    layout.addView(CheckBox(context).apply {
      setText(R.string.lock)
      isChecked = button.isUnmovable
      setOnCheckedChangeListener { _, checked ->
        button.isUnmovable = checked
        isChanged.element = true
      }
    })
    // Runs last, once the tagged corner row exists.
    updateShapeRelatedVisibility(layout, button.shape)
    showDialog(layout, isChanged)
  }

  /**
   * Bars come in the order red, green, blue, opacity, outer radius, knob radius. The outer bar's
   * listener gets the whole layout, and the knob bar and label carry tags by which they can be
   * found in it.
   */
  private fun showJoystickDialog(joystick: Joystick) {
    val isChanged = Ref.BooleanRef()
    val layout = newDialogLayout()
    addColorBars(layout, joystick.color, listOf(
      { preview, bar -> RedSeekBarListener(joystick, preview, bar, isChanged) },
      { preview, bar -> GreenSeekBarListener(joystick, preview, bar, isChanged) },
      { preview, bar -> BlueJoystickSeekBarListener(joystick, preview, bar, isChanged) }))
    val opacity = opacityLabel(joystick.opacity)
    addBar(layout, 255, joystick.opacity, opacity) { OpacitySeekBarListener(joystick, opacity, it, isChanged) }
    val outer = label(resources.getString(R.string.outer_size_dp, pxToSdp(joystick.outerCircleRadius)))
    addBar(layout, 200, pxToSdp(joystick.outerCircleRadius), outer) {
      OuterRadiusSeekBarListener(joystick, this, layout, it, outer, isChanged)
    }
    val knob = label(resources.getString(R.string.knob_size_dp, pxToSdp(joystick.knobRadius)), "knobRadiusTextViewTag")
    addBar(layout, 100, pxToSdp(joystick.knobRadius), knob, "knobRadiusSeekBarTag") {
      KnobRadiusSeekBarListener(joystick, this, knob, it, isChanged)
    }
    showDialog(layout, isChanged)
  }
}
