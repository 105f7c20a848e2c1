/*
 * Robolectric tests that press VirtualGamepadView with raw MotionEvents inside
 * KeyRecordingActivity and compare the key strings reaching dispatchKeyEvent. They cover one
 * button press, a joystick held by one finger while a second finger taps a button, and a touch on
 * empty space.
 */
package cyou.joiplay.commons.joipad

import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.MotionEvent

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VirtualGamepadViewTest {

  @Test
  fun pressingADefaultButtonSendsItsKeyDownAndUpToTheActivity() {
    val activity = startGamepad().get()
    val view = activity.gamepad
    val enter = view.button(KEYCODE_ENTER)

    touch(view, MotionEvent.ACTION_DOWN, enter.x + enter.width / 2, enter.y + enter.height / 2)
    // The down key is sent as soon as the finger lands, before any up.
    assertEquals(listOf(down(KEYCODE_ENTER)), activity.keys)
    touch(view, MotionEvent.ACTION_UP, enter.x + enter.width / 2, enter.y + enter.height / 2)
    assertEquals(listOf(down(KEYCODE_ENTER), up(KEYCODE_ENTER)), activity.keys)
  }

  @Test
  fun joystickHoldsDirectionKeysWhileAnotherFingerPressesAButton() {
    val activity = startGamepad().get()
    val view = activity.gamepad
    val joystick = view.joysticks.single()
    val radius = joystick.outerCircleRadius
    val escape = view.button(KEYCODE_ESCAPE)

    // A touch a tenth of the radius off centre sends no direction yet.
    touch(view, MotionEvent.ACTION_DOWN, joystick.x + radius * 0.1f, joystick.y)
    assertEquals(emptyList<String>(), activity.keys)
    // (2r, −2r) lies outside the outer circle on the up-right diagonal, so the knob is clamped to
    // the rim: knobX ≈ r·cos 45° ≈ 0.707r, within 1 px.
    touch(view, MotionEvent.ACTION_MOVE, joystick.x + radius * 2, joystick.y - radius * 2)
    assertEquals(radius * 0.707f, joystick.knobX, 1f)
    assertEquals(setOf(down(KEYCODE_DPAD_RIGHT), down(KEYCODE_DPAD_UP)), activity.keys.toSet())
    activity.keys.clear()

    // Finger 0 moves to straight right while finger 1 lands near the left edge of ESCAPE; UP must
    // be released, RIGHT must stay held, and ESCAPE must press and release around that.
    twoFingers(view, MotionEvent.ACTION_POINTER_DOWN, joystick.x + radius, joystick.y, escape.x + 1, escape.y + escape.height / 2)
    twoFingers(view, MotionEvent.ACTION_MOVE, joystick.x + radius, joystick.y, escape.x + 1, escape.y + escape.height / 2)
    twoFingers(view, MotionEvent.ACTION_POINTER_UP, joystick.x + radius, joystick.y, escape.x + 1, escape.y + escape.height / 2)
    assertEquals(listOf(down(KEYCODE_ESCAPE), up(KEYCODE_DPAD_UP), up(KEYCODE_ESCAPE)), activity.keys)
    activity.keys.clear()

    // Lifting the last joystick finger releases RIGHT and recentres the knob.
    touch(view, MotionEvent.ACTION_UP, joystick.x + radius, joystick.y)
    assertEquals(listOf(up(KEYCODE_DPAD_RIGHT)), activity.keys)
    assertEquals(0f, joystick.knobX)
  }

  @Test
  fun aTouchOutsideEveryControlSendsNothing() {
    val activity = startGamepad().get()
    // (150, 100) must lie outside every control in the default layout.
    tap(activity.gamepad, 150f, 100f)
    assertEquals(emptyList<String>(), activity.keys)
  }

  /** A second finger (pointer 1) at x2, y2 while the first stays at x1, y1. */
  private fun twoFingers(view: VirtualGamepadView, action: Int, x1: Float, y1: Float, x2: Float, y2: Float) {
    // Pointer ids 0 and 1 match their indexes in the event.
    val properties = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
    val coords = arrayOf(MotionEvent.PointerCoords().apply { x = x1; y = y1 }, MotionEvent.PointerCoords().apply { x = x2; y = y2 })
    // POINTER_DOWN and POINTER_UP carry index 1 in their pointer-index bits, for example 5 | 0x100
    // = 0x105; MOVE carries no index.
    val masked = if (action == MotionEvent.ACTION_MOVE) action else action or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
    // Two pointers; meta state, device, edge flags, source and flags are zero, and the precisions
    // are 1.
    val event = MotionEvent.obtain(0, 0, masked, 2, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
  }
}
