/*
 * Assigns a button's key code from the spinner selection and marks the layout changed on every
 * selection, even when the chosen code equals the current one.
 */
package cyou.joiplay.commons.joipad

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner

import kotlin.jvm.internal.Ref

internal class KeyCodeSpinnerListener(
  private val button: VirtualGamepadView.GamepadButton,
  private val keyCodeValues: MutableList<Int>,
  private val isChanged: Ref.BooleanRef,
  private val spinner: Spinner
) : AdapterView.OnItemSelectedListener {

  override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
    // The spinner position indexes keyCodeValues directly, so that list must follow the spinner's
    // entry order.
    button.keyCode = keyCodeValues[position]
    isChanged.element = true
    spinner.invalidate()
  }

  override fun onNothingSelected(parent: AdapterView<*>?) {}
}
