/*
 * Callback for the decoded answer to a channel message.
 */
package messaging

/** Receives the decoded reply of a channel message. */
interface MessageReply<T> {
    fun handleMessage(o: T)
}
