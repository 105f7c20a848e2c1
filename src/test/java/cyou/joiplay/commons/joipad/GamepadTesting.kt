/*
 * Test helpers that start a Robolectric activity carrying a minimal game extra, find the
 * VirtualGamepadView it shows, and feed it raw touch events. KeyRecordingActivity logs each key
 * event as "down N" or "up N", and down and up build the same strings, so tests compare plain
 * lists.
 */
package cyou.joiplay.commons.joipad

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import cyou.joiplay.runtime.rpgmaker.MainActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** MainActivity that keeps the key events that reach it, as the engine's surface would take them. */
class KeyRecordingActivity : MainActivity() {
  /**
   * Filled in arrival order; tests may clear it between steps.
   */
  val keys = mutableListOf<String>()

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    val action = if (event.action == KeyEvent.ACTION_DOWN) "down" else "up"
    // Any action other than ACTION_DOWN, such as ACTION_MULTIPLE, is logged as "up".
    keys += "$action ${event.keyCode}"
    return super.dispatchKeyEvent(event)
  }
}

fun down(keyCode: Int) = "down $keyCode"

fun up(keyCode: Int) = "up $keyCode"

/**
 * setup() takes the activity through create, start and resume, so its views exist when this
 * returns.
 */
fun <T : Activity> startGamepad(activityClass: Class<T>): ActivityController<T> =
  Robolectric.buildActivity(
    activityClass,
    Intent(RuntimeEnvironment.getApplication(), activityClass).putExtra("game", """{"id": "g1", "folder": "/tmp"}""")
  ).setup()

fun startGamepad() = startGamepad(KeyRecordingActivity::class.java)

/**
 * Assumes the gamepad is the first child of the content frame; the cast throws if it is not.
 */
val Activity.gamepad
  get() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as VirtualGamepadView

/**
 * first throws NoSuchElementException when no button has that key code.
 */
fun VirtualGamepadView.button(keyCode: Int) = buttons.first { it.keyCode == keyCode }

fun touch(view: View, action: Int, x: Float, y: Float) {
  // Down time, event time and meta state are all zero, and there is a single pointer.
  val event = MotionEvent.obtain(0, 0, action, x, y, 0)
  view.dispatchTouchEvent(event)
  event.recycle()
}

fun tap(view: View, x: Float, y: Float) {
  touch(view, MotionEvent.ACTION_DOWN, x, y)
  touch(view, MotionEvent.ACTION_UP, x, y)
  // Runs posted main-looper work so that delayed results of the tap are visible; touch and drag do
  // not idle.
  shadowOf(Looper.getMainLooper()).idle()
}

fun drag(view: View, fromX: Float, fromY: Float, toX: Float, toY: Float) {
  touch(view, MotionEvent.ACTION_DOWN, fromX, fromY)
  touch(view, MotionEvent.ACTION_MOVE, toX, toY)
  touch(view, MotionEvent.ACTION_UP, toX, toY)
}

inline fun <reified T : View> View.find(): List<T> = descendants(this).filterIsInstance<T>()

/**
 * Depth-first, parent before children, and the starting view is the first element.
 */
fun descendants(view: View): List<View> =
  listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } }
    ?: emptyList())
