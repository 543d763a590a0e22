/*
 * Buffers logged events per app id and token pair, then sends them in batches. Events go into
 * EventQueue.store under its lock. flush takes that lock, copies and clears every pair's events in
 * one step, then appends the batches to sent under sent's own lock. flushRunnable is the timer
 * path: it clears scheduledFlush first and skips the flush when the flush behavior is 2.
 */
package appevents

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

data class AppIdPair(val applicationId: String, val accessToken: String?)

class LoggedEvent(val name: String)

enum class FlushReason { EVENT_THRESHOLD, TIMER }

object FlushSettings {
    /** 1 = auto, 2 = explicit flushes only. */
    @Volatile
    var behavior = 1
    fun getFlushBehavior() = behavior
}

class SessionEvents {
    val events = ArrayList<LoggedEvent>()
    fun addEvent(event: LoggedEvent) {
        events.add(event)
    }
}

/** Stored events by app pair; the caller holds the lock for [stateFor]. */
class EventCollection {
    val pairs = HashMap<AppIdPair, SessionEvents>()
    fun stateFor(pair: AppIdPair) = pairs.getOrPut(pair) { SessionEvents() }
    /**
     * Locks the collection itself, the same monitor flush takes, so a count never sees a store
     * that is half cleared.
     */
    @Synchronized
    fun eventCount() = pairs.values.sumOf { it.events.size }
}

object EventQueue {
    val store = EventCollection()
    val scheduler = Executors.newSingleThreadScheduledExecutor()
    @Volatile
    var scheduledFlush: ScheduledFuture<*>? = null
    val flushRunnable = Runnable {
        scheduledFlush = null
        if (FlushSettings.getFlushBehavior() != 2) flush(FlushReason.TIMER)
    }
    /** Flushed batches, in order (stands for the events sent to the server). */
    val sent = ArrayList<Pair<AppIdPair, List<LoggedEvent>>>()

    fun flush(reason: FlushReason) {
        val batches = synchronized(store) {
            // Copying and clearing under one lock means no event is both sent and kept; an empty
            // store gives an empty batch list.
            store.pairs.map { (pair, s) -> pair to s.events.toList() }.also { store.pairs.clear() }
        }
        synchronized(sent) { sent += batches }
    }
}
