/*
 * Changes only the red channel of a button's color from a seek bar, shows it on a preview view,
 * and marks the layout changed when the user releases the bar.
 */
package cyou.joiplay.commons.joipad

import android.graphics.Color
import android.view.View
import android.widget.SeekBar

import kotlin.jvm.internal.Ref

internal class RedButtonSeekBarListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val colorPreview: View,
  private val bar: SeekBar,
  private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {

  override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
    val green = Color.green(button.color)
    val blue = Color.blue(button.color)
    // Color.rgb yields full alpha; green 255, blue 0, progress 128 gives 0xFF80FF00.
    button.color = Color.rgb(progress, green, blue)
    this.colorPreview.setBackgroundColor(button.color)
    bar.invalidate()
  }

  override fun onStartTrackingTouch(seekBar: SeekBar?) {}

  override fun onStopTrackingTouch(seekBar: SeekBar?) {
    isChanged.element = true
  }
}
