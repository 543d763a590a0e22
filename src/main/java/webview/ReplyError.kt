package webview

/** An error answer of a pigeon channel. */
class ReplyError(val code: String, message: String?, val details: Any?) : Throwable(message)
