/*
 * Joins the parts with the separator, using each item's toString; the kind argument is not stored.
 */
package app.dispatch

class LineJoiner(private val separator: String, kind: Int) {
    fun join(parts: List<*>) = parts.joinToString(separator)
}
