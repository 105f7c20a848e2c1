/*
 * Passes orientation loading straight to the gamepad view.
 */
package cyou.joiplay.commons.joipad

internal class OrientationLoader(
  private val gamepadView: VirtualGamepadView
) {

  fun load() {
    gamepadView.loadOrientation()
  }
}
