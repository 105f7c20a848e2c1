/*
 * Seek bar listener that sets the green channel of a joystick's color while keeping its red and
 * blue. Each move repaints the preview view and the bar, and releasing the thumb raises the shared
 * changed flag.
 */
package cyou.joiplay.commons.joipad

import android.graphics.Color
import android.view.View
import android.widget.SeekBar

import kotlin.jvm.internal.Ref

class GreenSeekBarListener(
    private val joystick: VirtualGamepadView.Joystick,
    private val colorPreview: View,
    private val bar: SeekBar,
    private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress becomes the green value directly, so it should stay within the 0 to 255 range
        // that Color.rgb takes.
        joystick.color = Color.rgb(Color.red(joystick.color), progress, Color.blue(joystick.color))
        colorPreview.setBackgroundColor(joystick.color)
        bar.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Only the end of a drag marks the settings as changed, not each progress step.
        isChanged.element = true
    }
}
