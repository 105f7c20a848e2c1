/*
 * Seek bar listener that sets a joystick's outer radius from progress in sdp units and then
 * re-clamps the knob radius to fit. It syncs the knob seek bar and label, found by tag in the
 * layout, to the new knob size. Releasing the thumb raises the shared changed flag.
 */
package cyou.joiplay.commons.joipad

import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import cyou.joiplay.commons.R

import kotlin.jvm.internal.Ref

class OuterRadiusSeekBarListener(
    private val joystick: VirtualGamepadView.Joystick,
    private val gamepadView: VirtualGamepadView,
    private val layout: LinearLayout,
    private val bar: SeekBar,
    private val outerRadiusTextView: TextView,
    private val isChanged: Ref.BooleanRef,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress of 10 or less is ignored and leaves every value and label as it was.
        if (progress <= 10) return
        joystick.outerCircleRadius = gamepadView.sdpToPx(progress)
        // Keep the knob within half the outer circle, but never below 10 sdp
        joystick.knobRadius =
            minOf(joystick.knobRadius, joystick.outerCircleRadius * 0.5f).coerceAtLeast(
                gamepadView.sdpToPx(10)
            )

        // The knob pixel radius is turned back into progress by dividing by density, so 60px at
        // density 2 gives 30; if no view carries the tag, the safe call skips it.
        layout.findViewWithTag<SeekBar>("knobRadiusSeekBarTag")?.progress =
            (joystick.knobRadius / gamepadView.density).toInt()
        layout.findViewWithTag<TextView>("knobRadiusTextViewTag")?.text =
            bar.resources.getString(
                R.string.knob_size_dp,
                (joystick.knobRadius / gamepadView.density).toInt()
            )

        // The outer label shows the raw progress value, not a value converted back from pixels.
        outerRadiusTextView.text = bar.resources.getString(R.string.outer_size_dp, progress)

        bar.invalidate()
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        isChanged.element = true
    }
}
