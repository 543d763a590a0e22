/*
 * Hands analytics events to listeners in list order. sendEvent invokes the event once per
 * listener, and the ListenerEvent here casts each listener to AnalyticsListener and calls onEvent
 * with its kind. generateEventTime only wraps a period id in an EventInfo, and nothing is queued.
 */
package analytics

import app.dispatch2.EventInfo
import source.MediaPeriodId

/** Delivers analytics events to [listeners]. */
class AnalyticsCollector(private val listeners: List<AnalyticsListener>) {
    val queueTracker = QueueTracker()

    class QueueTracker {
        // Starts null, and nothing in the collector sets it.
        var readingPeriod: MediaPeriodId? = null
    }

    fun generateEventTime(periodId: MediaPeriodId) = EventInfo(periodId)

    /** Applies [event] to every listener in order; [eventTime] and [eventFlag] are not needed to deliver it. */
    fun sendEvent(eventTime: EventInfo, eventFlag: Int, event: mediautil.ListenerEvent<Any?>) {
        for (l in listeners) event.invoke(l)
    }
}

fun interface AnalyticsListener {
    fun onEvent(kind: Int)
}

class ListenerEvent(private val kind: Int) : mediautil.ListenerEvent<Any?> {
    override fun invoke(o: Any?) = (o as AnalyticsListener).onEvent(kind)
}
