/*
 * Maps period uids to their start positions in the window. getPeriodByUid writes the position into
 * the Period it is given and throws for a uid that is not in the map. Format carries a mime type
 * that may be null.
 */
package media

/** Maps each period uid to the start of that period inside its window, in us. */
open class MediaTimeline(val periodPositionsUs: Map<Any, Long>) {
    fun isEmpty() = periodPositionsUs.isEmpty()

    /** Fills [period] with the period of [uid] and returns it. */
    fun getPeriodByUid(uid: Any, period: Period) = period.apply { positionInWindowUs = periodPositionsUs[uid]!! }

    class Period {
        var positionInWindowUs = 0L
    }
}

class Format(val mimeType: String?)

class FrameSize
