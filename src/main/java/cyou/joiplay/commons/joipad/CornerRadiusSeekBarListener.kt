/*
 * Sets a button's corner radius from seek bar progress, converted to pixels by the gamepad view,
 * and shows the progress value on a label; the shared flag is set only when dragging ends.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

internal class CornerRadiusSeekBarListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val gamepadView: VirtualGamepadView,
  private val cornerRadiusTextView: TextView,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    // Unmovable buttons keep their radius and label unchanged, yet onStopTrackingTouch below still
    // sets the changed flag.
    if (button.isUnmovable) return
    button.cornerRadius = gamepadView.sdpToPx(progress)
    cornerRadiusTextView.text =
      bar.resources.getString(R.string.corner_radius_dp, progress)
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    isChanged.element = true
  }
}
