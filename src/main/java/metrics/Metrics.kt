/*
 * Reasons are stored by ordinal and read back as an index into entries.
 */
package metrics

enum class DropReason { MESSAGE_TOO_OLD }

/** Dropped-event counts: [entries] pairs each log source with its (reason, count) pairs. */
class DropMetrics(val head: Any?, val entries: List<Any?>, val summary: Any?, val label: String)
