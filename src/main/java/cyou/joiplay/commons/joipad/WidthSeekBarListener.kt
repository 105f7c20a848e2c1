/*
 * Sets a button's width from seek bar progress, converted to pixels by the gamepad view, and
 * updates a label; the changed flag is set only when dragging ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

internal class WidthSeekBarListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val gamepadView: VirtualGamepadView,
  private val widthTextView: TextView,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Unmovable buttons keep their size and label.
    if (button.isUnmovable) return
    button.width = gamepadView.sdpToPx(progress)
    // Keeps circles round: with progress 40 the width and height both get sdpToPx(40), the only
    // size a CIRCLE can have since its height bar is disabled.
    if (button.shape == VirtualGamepadView.Shape.CIRCLE) {
      button.height = button.width
    }
    widthTextView.text = bar.resources.getString(R.string.width_dp, progress)
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    isChanged.element = true
  }
}
