package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

/**
 * Stores alpha as 0..255 and shows it as a percentage.
 */
internal class OpacitySeekBarListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val opacityTextView: TextView,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    if (button.isUnmovable) return
    // Locked buttons skip this, so their alpha stays the same.
    button.alpha = progress
    opacityTextView.text =
      bar.resources.getString(
        R.string.opacity_percent, (progress / 255f * 100).toInt())
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    // Marks a change when the drag ends.
    isChanged.element = true
  }
}
