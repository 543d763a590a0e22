package app.dispatch

import channel.ReplyResult

/** Holds the reply of a plugin call that is answered later. */
class PendingReply(val result: ReplyResult)
