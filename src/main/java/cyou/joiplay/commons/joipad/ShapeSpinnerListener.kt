/*
 * Applies a shape chosen in a spinner to a gamepad button, resizing it and fixing the corner
 * radius. It also enables or disables the height controls found by tag in the editing layout, asks
 * the gamepad view to update shape-related visibility, and sets the shared changed flag.
 */
package cyou.joiplay.commons.joipad

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref
import kotlin.math.min

internal class ShapeSpinnerListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val layout: LinearLayout,
  private val gamepadView: VirtualGamepadView,
  private val spinner: Spinner,
  private val isChanged: Ref.BooleanRef
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // The spinner position indexes Shape.values() directly, so the spinner entries must follow the
    // enum's declaration order.
    val newShape = VirtualGamepadView.Shape.values()[position]

    // Choosing the current shape again, or any shape on an unmovable button, does nothing and
    // leaves the changed flag alone.
    if (button.shape != newShape && !button.isUnmovable) {
      button.shape = newShape

      // Resize the button to a square and adjust it for the new shape
      when (newShape) {
        VirtualGamepadView.Shape.CIRCLE -> {
          // The shorter side wins: a 120 by 80 button becomes 80 by 80.
          val diameter = min(button.width, button.height)
          button.width = diameter
          button.height = diameter
          button.cornerRadius = 0f // Set corner radius to 0 for CIRCLE

          // Disable height SeekBar
          val heightSeekBar = layout.findViewWithTag<SeekBar>("heightSeekBarTag")
          // Height is fixed to width for circles, so WidthSeekBarListener keeps them square.
          heightSeekBar.isEnabled = false
        }

        // Both rectangle shapes get the same square size and radius here.
        VirtualGamepadView.Shape.ROUNDED_RECTANGLE, VirtualGamepadView.Shape.RECTANGLE -> {
          val diameter = min(button.width, button.height)
          button.width = diameter
          button.height = diameter
          // The radius is a tenth of the side; a side of 80 gives a radius of 8.
          button.cornerRadius = diameter * 0.1f

          // Enable height SeekBar
          val heightSeekBar = layout.findViewWithTag<SeekBar>("heightSeekBarTag")
          val heightTextView = layout.findViewWithTag<TextView>("heightTextViewTag")
          heightSeekBar.isEnabled = true
          // The width is divided by density to get the bar value; a width of 80 at density 2 sets
          // progress 40, and the label shows the same value.
          heightSeekBar?.progress = (button.width / gamepadView.density).toInt()
          heightTextView?.text =
            spinner.resources.getString(
              R.string.height_dp,
              heightSeekBar?.progress)
        }
      }

      // Update visibility of the shape-related controls
      gamepadView.updateShapeRelatedVisibility(layout, button.shape)

      spinner.invalidate()
      isChanged.element = true
    }
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
