/*
 * Sets the alpha of either a button or a joystick from a seek bar holding 0..255, and shows that
 * value as a whole percentage on a label.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

/**
 * Stores alpha as 0..255 and shows it as a percentage, for a button or for a joystick.
 */
internal class OpacitySeekBarListener private constructor(
  private val button: VirtualGamepadView.GamepadButton?,
  private val joystick: VirtualGamepadView.Joystick?,
  private val opacityTextView: TextView,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  /**
   * Each public constructor fills exactly one of button and joystick, so exactly one target is
   * ever non-null.
   */
  constructor(
    button: VirtualGamepadView.GamepadButton,
    opacityTextView: TextView,
    bar: SeekBar,
    isChanged: Ref.BooleanRef
  ) : this(button, null, opacityTextView, bar, isChanged)

  constructor(
    joystick: VirtualGamepadView.Joystick,
    opacityTextView: TextView,
    bar: SeekBar,
    isChanged: Ref.BooleanRef
  ) : this(null, joystick, opacityTextView, bar, isChanged)

  override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
    if (button != null) {
      // An unmovable button returns before the label update, so its alpha and text stay as they
      // were.
      if (button.isUnmovable) return
      button.alpha = progress
    }
    // Skipped when this listener was built for a button, since joystick is then null.
    joystick?.setAlpha(progress)
    opacityTextView.text =
      bar.resources.getString(
        R.string.opacity_percent, (progress / 255f * 100).toInt())
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar) {}

  override fun onStopTrackingTouch(seekBar: SeekBar) {
    // Set for any target, including an unmovable button whose alpha was not changed.
    isChanged.element = true
  }
}
