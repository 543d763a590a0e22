/*
 * Small media helpers: an event applied to a listener, clamping, and bytes read from a moving
 * position.
 */
package mediautil

/** One event, applied to one listener. */
interface ListenerEvent<T> {
    fun invoke(o: T)
}

object MediaMath {
    /**
     * When min is above max the result is min: clamp(5, 0, 3) is 3, but clamp(5, 9, 3) is 9.
     */
    fun clamp(value: Long, min: Long, max: Long) = maxOf(min, minOf(value, max))
}

/** [data] read from [position] on. */
class ParsableBytes(val data: ByteArray) {
    var position = 0
    fun bytesLeft() = data.size - position
}
