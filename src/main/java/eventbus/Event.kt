/*
 * An event type with no state, and a handler interface that receives it.
 */
package eventbus

class Event

fun interface EventHandler {
    fun handle(event: Event)
}
