package webbridge

import channel.ReplyResult

/** The method channel a [WebBridge] talks to. */
fun interface BridgeChannel {
    fun invokeMethod(method: String, arguments: Any?, callback: ReplyResult?)
}

class WebBridge(val channel: BridgeChannel?)
