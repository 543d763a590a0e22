package recorderplugin

import channel.ReplyResult

/** Sends recorder states and errors to [result] while one is listening. */
class RecorderStreamHandler {
    var result: ReplyResult? = null
}
