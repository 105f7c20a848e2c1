/*
 * Orders strings longest first, so "abc" sorts before "ab"; equal lengths compare as 0.
 */
package cyou.joiplay.commons.joipad

internal class LengthDescendingComparator : Comparator<String> {

  override fun compare(a: String, b: String): Int {
    return b.length compareTo a.length
  }
}
