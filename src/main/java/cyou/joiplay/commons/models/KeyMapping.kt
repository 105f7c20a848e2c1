/*
 * Holds a replaceable list of KeyMap entries, compared by value.
 */
package cyou.joiplay.commons.models

data class KeyMapping(var keys: List<KeyMap>)
