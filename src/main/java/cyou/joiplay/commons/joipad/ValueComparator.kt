/*
 * Orders map entries by their String values using String.compareTo, ignoring keys; a null entry
 * throws NullPointerException through !!.
 */
package cyou.joiplay.commons.joipad

internal class ValueComparator : Comparator<MutableMap.MutableEntry<*, String>> {

  override fun compare(a: MutableMap.MutableEntry<*, String>?, b: MutableMap.MutableEntry<*, String>?): Int {
    return a!!.value.compareTo(b!!.value)
  }
}
