/*
 * Holds three values of any type, each of which may be null.
 */
package holder

class ValueHolder(val first: Any?, val second: Any?, val third: Any?)
