/*
 * Declares an empty internal class with no members and no behavior.
 */
package cyou.joiplay.commons.joipad

internal class ExternalSyntheticBackport0
