/*
 * Immutable value that pairs a button and a keycode with a device string.
 */
package cyou.joiplay.commons.models

data class KeyMap(val button: Int, val keycode: Int, val device: String)
