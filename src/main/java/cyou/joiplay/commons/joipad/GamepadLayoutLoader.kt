/*
 * Loads a gamepad view's layout, then sets up its keyboard buttons and predefined buttons dialog,
 * always in that order.
 */
package cyou.joiplay.commons.joipad

internal class GamepadLayoutLoader(
  private val gamepadView: VirtualGamepadView
) {

  fun load() {
    gamepadView.loadGamepadLayout()
    gamepadView.initKeyboardButtons()
    gamepadView.initPredefinedButtonsDialog()
  }
}
