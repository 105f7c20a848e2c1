/*
 * Drives the gamepad under Robolectric as a user would: touches on the view, taps that open
 * dialogs, and the bars, spinners and check boxes inside them. The assertions then check the
 * controls' fields. Edits reach preferences through a dialog's dismiss or the end of a drag, so
 * two tests restart or rotate the activity to check that the right saved layout comes back.
 * Expected pixel values equal sdp values, which holds only at density 1, as the 56 px default
 * button width shows.
 */
package cyou.joiplay.commons.joipad

import android.app.AlertDialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Looper
import android.view.KeyEvent.KEYCODE_ENTER
import android.view.KeyEvent.KEYCODE_ESCAPE
import android.view.KeyEvent.KEYCODE_SHIFT_LEFT
import android.view.KeyEvent.KEYCODE_Z
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.CheckBox
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import java.time.Duration

import cyou.joiplay.runtime.rpgmaker.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GamepadEditingTest {

  /**
   * In edit mode the tap opens a control's settings or, on empty space, the predefined list.
   */
  private fun openDialog(view: VirtualGamepadView, x: Float, y: Float): AlertDialog {
    tap(view, x, y)
    return ShadowDialog.getLatestDialog() as AlertDialog
  }

  /** Moves a bar as a finger would: the progress changes, then the drag ends. */
  private fun slide(bar: SeekBar, progress: Int) {
    // Setting progress in code reports fromUser as false; the stop call adds what a real finger
    // lift would.
    bar.progress = progress
    shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
  }

  private fun choose(spinner: Spinner, position: Int) {
    spinner.setSelection(position)
    // Calls the listener directly so the choice takes effect before the assertions.
    spinner.onItemSelectedListener!!.onItemSelected(spinner, null, position, position.toLong())
  }

  private fun openButtonDialog(view: VirtualGamepadView, button: VirtualGamepadView.GamepadButton) =
    openDialog(view, button.x + button.width / 2, button.y + button.height / 2).window!!.decorView

  @Test
  fun editedMovedAndAddedControlsComeBackAfterARestart() {
    val controller = startGamepad()
    val view = controller.get().gamepad

    // A long press on empty space enters the edit mode.
    touch(view, MotionEvent.ACTION_DOWN, 150f, 60f)
    // Waiting past the long-press timeout runs the posted toggle while the finger is still down,
    // so the later up is not taken as a tap.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10L))
    touch(view, MotionEvent.ACTION_UP, 150f, 60f)
    assertTrue(view.isEditMode)

    val escape = view.button(KEYCODE_ESCAPE)
    val escapeX = escape.x
    // Drags from 5 px inside the corner to 100 px up and left; the whole 100 px applies, including
    // the part within touch slop.
    drag(view, escape.x + 5, escape.y + 5, escape.x - 95, escape.y - 95)
    assertEquals(escapeX - 100, escape.x)

    val predefined = openDialog(view, 100f, 150f)
    val items = shadowOf(predefined).items.map { it.toString() }
    // Picks the "Z" entry, which adds a Z button centred on the tap at (100, 150).
    shadowOf(predefined).clickOnItem(items.indexOf("Z"))

    val dialog = openButtonDialog(view, view.button(KEYCODE_ENTER))
    // Bars 0 to 2 are the colour and bar 4 the width; spinner 1 is the key spinner, after the
    // shape spinner.
    val bars = dialog.find<SeekBar>()
    slide(bars[0], 200) // red
    slide(bars[4], 80) // width
    val keySpinner = dialog.find<Spinner>()[1]
    choose(keySpinner, (0 until keySpinner.count).first { keySpinner.getItemAtPosition(it) == "SPACE" })
    // Dismissing saves through showDialog's dismiss listener; idling runs pending main-thread work
    // before the activity is destroyed.
    ShadowDialog.getLatestDialog().dismiss()
    shadowOf(Looper.getMainLooper()).idle()
    controller.pause().stop().destroy()

    val restarted = startGamepad().get().gamepad
    // The former ENTER button now sends SPACE, so it is found by that code.
    val changed = restarted.buttons.single { it.keyCode == android.view.KeyEvent.KEYCODE_SPACE }
    assertEquals(200, Color.red(changed.color))
    assertEquals(80f, changed.width)
    assertEquals(escapeX - 100, restarted.button(KEYCODE_ESCAPE).x)
    val added = restarted.button(KEYCODE_Z)
    // Compares centres, because predefined buttons are centred on the tap point.
    assertEquals(100f, added.x + added.width / 2)
    assertEquals(150f, added.y + added.height / 2)
  }

  @Test
  fun aLockedButtonIsNeitherDraggedNorResized() {
    val view = startGamepad().get().gamepad
    view.isEditMode = true
    val enter = view.button(KEYCODE_ENTER)
    val x = enter.x
    val dialog = openButtonDialog(view, enter)
    // The lock is the only check box in the button dialog.
    dialog.find<CheckBox>().single().performClick()
    slide(dialog.find<SeekBar>()[4], 90)
    ShadowDialog.getLatestDialog().dismiss()

    drag(view, enter.x + 5, enter.y + 5, enter.x - 95, enter.y - 95)
    assertTrue(enter.isUnmovable)
    // The width stays at the 56 px default after the bar moved to 90.
    assertEquals(56f, enter.width)
    assertEquals(x, enter.x)
  }

  @Test
  fun shapeSpinnerSquaresTheButtonAndTogglesTheHeightAndCornerRows() {
    val view = startGamepad().get().gamepad
    view.isEditMode = true
    val shift = view.button(KEYCODE_SHIFT_LEFT)
    val dialog = openButtonDialog(view, shift)
    val height = dialog.findViewWithTag<SeekBar>("heightSeekBarTag")
    val corner = dialog.findViewWithTag<View>("cornerRadiusLayoutTag")
    val shapeSpinner = dialog.find<Spinner>()[0]
    // SHIFT_LEFT starts as a CIRCLE, the default shape.
    assertFalse(height.isEnabled)
    assertEquals(View.GONE, corner.visibility)

    choose(shapeSpinner, VirtualGamepadView.Shape.ROUNDED_RECTANGLE.ordinal)
    assertTrue(height.isEnabled)
    assertEquals(View.VISIBLE, corner.visibility)
    slide(height, 30)
    assertEquals(30f, shift.height)

    choose(shapeSpinner, VirtualGamepadView.Shape.CIRCLE.ordinal)
    // Going back to CIRCLE leaves the width equal to the height of 30.
    assertEquals(30f, shift.width)
    assertFalse(height.isEnabled)
    assertEquals(View.GONE, corner.visibility)
  }

  @Test
  fun outerRadiusBarClampsTheKnobAndMovesTheKnobBar() {
    val view = startGamepad().get().gamepad
    view.isEditMode = true
    val joystick = view.joysticks.single()
    val dialog = openDialog(view, joystick.x, joystick.y).window!!.decorView
    val outer = dialog.find<SeekBar>()[4]

    // A progress of 8 leaves the 60 px radius unchanged; 30 sets it, brings the knob down to 15
    // and updates the tagged knob bar and label.
    slide(outer, 8)
    assertEquals(60f, joystick.outerCircleRadius)
    slide(outer, 30)
    assertEquals(30f, joystick.outerCircleRadius)
    assertEquals(15f, joystick.knobRadius)
    assertEquals(15, dialog.findViewWithTag<SeekBar>("knobRadiusSeekBarTag").progress)
    assertEquals("Knob size: 15 sdp", dialog.findViewWithTag<TextView>("knobRadiusTextViewTag").text.toString())
  }

  @Test
  fun eachOrientationKeepsItsOwnLayout() {
    // MainActivity handles the rotation itself, as its manifest entry declares.
    val controller = startGamepad(MainActivity::class.java)
    val view = controller.get().gamepad
    view.isEditMode = true
    val enter = view.button(KEYCODE_ENTER)
    // A drag with a target saves the moved layout under the current orientation's key when the
    // finger lifts.
    drag(view, enter.x + 5, enter.y + 5, enter.x - 45, enter.y + 5)
    val movedX = enter.x

    RuntimeEnvironment.setQualifiers("+land")
    controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
    // Nothing is saved for landscape yet, so the default layout appears: ENTER sits at the 470 px
    // screen width minus the margin and the button size.
    assertEquals(470f - 16f - 56f, view.button(KEYCODE_ENTER).x)

    RuntimeEnvironment.setQualifiers("+port")
    controller.configurationChange(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
    // Turning back loads the saved entry with the moved button.
    assertEquals(movedX, view.button(KEYCODE_ENTER).x)
  }
}
