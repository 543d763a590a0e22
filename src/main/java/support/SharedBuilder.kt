package support

import messaging.BinaryMessenger
import messaging.MessageCodec
import messaging.MessageReply

/** Collects DropMetrics fields, or sends messages on one channel. */
class SharedBuilder(kind: Int, flag: Boolean) {
    var head: Any? = null
    var entries: MutableList<Any?>? = null
    var summary: Any? = null
    var label: String? = null
    private lateinit var messenger: BinaryMessenger
    private lateinit var name: String
    private lateinit var codec: MessageCodec

    constructor(messenger: BinaryMessenger, name: String, codec: MessageCodec, taskQueue: Any?, kind: Int) : this(kind, false) {
        this.messenger = messenger
        this.name = name
        this.codec = codec
    }

    /** Encodes [message], sends it on the channel and hands the decoded reply to [reply]. */
    fun send(message: Any?, reply: MessageReply<Any?>?) {
        messenger.send(name, codec.encodeMessage(message)) { reply?.handleMessage(codec.decodeMessage(it)) }
    }
}
