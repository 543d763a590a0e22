/*
 * Callback that takes success with a value, or an error code, message and details.
 */
package channel

/** The caller's reply callback (the shape of a Flutter Result or EventSink). */
interface ReplyResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
