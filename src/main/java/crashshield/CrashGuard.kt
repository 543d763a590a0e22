/*
 * Marks objects as crashing in a concurrent set, keyed by whatever object the caller passes. The
 * throwable is not kept, isDisabled and report are aliases, and nothing here clears a mark.
 */
package crashshield

import java.util.concurrent.ConcurrentHashMap

/** Per-class kill switch: once an object has thrown, it is marked as crashing. */
object CrashGuard {
    val crashing: MutableSet<Any> = ConcurrentHashMap.newKeySet()
    fun isObjectCrashing(o: Any) = o in crashing
    fun handleThrowable(o: Any, e: Throwable) {
        crashing.add(o)
    }
    fun isDisabled(o: Any) = isObjectCrashing(o)
    fun report(o: Any, e: Throwable) = handleThrowable(o, e)
}
