/*
 * Sets a button's height from seek bar progress, converted to pixels by the gamepad view, and
 * updates a label; the shared changed flag is set only once dragging stops.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

internal class HeightSeekBarListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val gamepadView: VirtualGamepadView,
  private val heightTextView: TextView,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Unmovable buttons keep their height and label, though releasing the bar still sets the flag.
    if (button.isUnmovable) return
    // Height is written alone here; WidthSeekBarListener keeps CIRCLE buttons square and
    // ShapeSpinnerListener disables this bar for them.
    button.height = gamepadView.sdpToPx(progress)
    heightTextView.text = bar.resources.getString(R.string.height_dp, progress)
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    isChanged.element = true
  }
}
