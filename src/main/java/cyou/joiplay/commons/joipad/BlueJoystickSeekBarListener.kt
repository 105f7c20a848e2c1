/*
 * Changes only the blue channel of a joystick's color from a seek bar, shows the result on a
 * preview view, and sets the shared changed flag when dragging stops.
 */
package cyou.joiplay.commons.joipad

import android.graphics.Color
import android.view.View
import android.widget.SeekBar

import kotlin.jvm.internal.Ref

internal class BlueJoystickSeekBarListener(
  private val joystick: VirtualGamepadView.Joystick,
  private val colorPreview: View,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
  override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    val red = Color.red(joystick.color)
    val green = Color.green(joystick.color)
    // Color.rgb forces full alpha; red 0, green 128, progress 255 gives 0xFF0080FF, keeping the
    // other two channels as read just above.
    joystick.color = Color.rgb(red, green, progress)
    colorPreview.setBackgroundColor(joystick.color)
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {}

  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    isChanged.element = true
  }
}
