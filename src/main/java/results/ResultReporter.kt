package results

import callbacks.ResultCallback

object ResultReporter {
    fun fail(callback: ResultCallback, error: Throwable) = callback.error(error)
}
