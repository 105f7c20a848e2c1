/*
 * Seek bar listener that sets the red channel of a joystick's color while keeping its green and
 * blue. Each move repaints the preview view and the bar, and releasing the thumb raises the shared
 * changed flag.
 */
package cyou.joiplay.commons.joipad

import android.graphics.Color
import android.view.View
import android.widget.SeekBar

import kotlin.jvm.internal.Ref

class RedSeekBarListener(
    private val joystick: VirtualGamepadView.Joystick,
    private val colorPreview: View,
    private val bar: SeekBar,
    private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Green and blue are read from the current color before it is replaced, so only red
        // changes.
        joystick.color = Color.rgb(progress, Color.green(joystick.color), Color.blue(joystick.color))
        colorPreview.setBackgroundColor(joystick.color)
        bar.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        // Only the end of a drag sets the flag, not each progress step.
        isChanged.element = true
    }
}
