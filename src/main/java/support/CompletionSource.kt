package support

/** Completes once, with a result or an exception. */
class CompletionSource {
    var isComplete = false
        private set
    var value: Any? = null
        private set
    var error: Exception? = null
        private set

    fun setResult(result: Any?) {
        value = result
        isComplete = true
    }

    fun setException(e: Exception) {
        error = e
        isComplete = true
    }
}
