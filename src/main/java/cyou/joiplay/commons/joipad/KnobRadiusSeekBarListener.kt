/*
 * Seek bar listener that sets a joystick's knob radius from progress in sdp units. It caps the
 * radius at half the outer circle, updates the size label and redraws the bar. Releasing the thumb
 * raises the shared changed flag.
 */
package cyou.joiplay.commons.joipad

import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

class KnobRadiusSeekBarListener(
    private val joystick: VirtualGamepadView.Joystick,
    private val gamepadView: VirtualGamepadView,
    private val knobRadiusTextView: TextView,
    private val bar: SeekBar,
    private val isChanged: Ref.BooleanRef
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress of 5 or less is ignored, so the radius and label keep their previous values.
        if (progress <= 5) return
        joystick.knobRadius = gamepadView.sdpToPx(progress)
        // The knob may not exceed half of the outer circle
        joystick.knobRadius =
            minOf(joystick.knobRadius, joystick.outerCircleRadius * 0.5f)

        // The label shows the raw progress even when the radius was capped, for example an outer
        // radius of 80px caps the knob at 40px.
        knobRadiusTextView.text = bar.resources.getString(R.string.knob_size_dp, progress)

        bar.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isChanged.element = true
    }
}
