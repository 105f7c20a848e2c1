package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

class OpacitySeekBarListener(
    private val joystick: VirtualGamepadView.Joystick,
    private val opacityTextView: TextView,
    private val bar: SeekBar,
    private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is an alpha value from 0 to 255.
        joystick.setAlpha(progress)

        // Shows alpha as a truncated percentage, for example 128 gives 50 and 255 gives 100.
        opacityTextView.text = bar.resources.getString(
            R.string.opacity_percent, ((progress / 255f) * 100).toInt()
        )

        bar.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    /**
     * Sets the shared change flag when the drag ends.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isChanged.element = true
    }
}
