/*
 * Converts channel messages to and from bytes, and sends bytes on a named channel with an optional
 * callback for the answer.
 */
package messaging

interface MessageCodec {
    fun encodeMessage(message: Any?): ByteArray?
    fun decodeMessage(bytes: ByteArray?): Any?
}

/** Host piece that sends [message] on [channel] and hands the answer to [reply]. */
fun interface BinaryMessenger {
    fun send(channel: String, message: ByteArray?, reply: ((ByteArray?) -> Unit)?)
}
