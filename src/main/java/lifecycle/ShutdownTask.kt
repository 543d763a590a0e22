/*
 * Callback with one method, shutdown, that takes no arguments.
 */
package lifecycle

fun interface ShutdownTask {
    fun shutdown()
}
