/*
 * Holds the event time type and the counters, last frame size and load data type that playback
 * events change in place; all of them start at zero or null.
 */
package app.dispatch2

import media.FrameSize
import source.MediaPeriodId

/** The time of an event, by the period it belongs to. */
class EventInfo(val periodId: MediaPeriodId?)

/** The statistics that CallbackDispatcher.invoke events update. */
class PlaybackStats {
    var droppedCount = 0
    var skippedCount = 0
    var frameSize: FrameSize? = null
    var loadDataType = 0
}
