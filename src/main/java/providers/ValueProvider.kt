/*
 * Supplies a value on demand; the value may be null.
 */
package providers

fun interface ValueProvider {
    fun get(): Any?
}
