package util

object Checks {
    fun checkArgument(b: Boolean) = require(b)

    fun checkState(b: Boolean) = check(b)
}

object MediaUtil {
    /** Microseconds to milliseconds; the unset time stays as it is. */
    fun usToMs(timeUs: Long) = if (timeUs == -9223372036854775807L) timeUs else timeUs / 1000
}
