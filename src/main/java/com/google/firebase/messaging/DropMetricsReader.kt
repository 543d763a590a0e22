/*
 * Groups cursor rows of log source, reason ordinal and count: each row is appended to its source's
 * list in droppedCounts, then every source and its list is added to the builder's entries.
 */
package com.google.firebase.messaging

import android.database.Cursor
import metrics.DropMetrics
import metrics.DropReason
import support.SharedBuilder

/** Groups (log_source, reason, count) rows by log source into the builder's DropMetrics. */
class DropMetricsReader(store: Any?, val droppedCounts: MutableMap<Any?, Any?>, private val builder: SharedBuilder, kind: Int) : (Cursor) -> Any? {
    override fun invoke(c: Cursor): Any? {
        while (c.moveToNext()) {
            val list = droppedCounts.getOrPut(c.getString(0)) { ArrayList<Any?>() } as MutableList<Any?>
            // The reason column must hold a DropReason ordinal, as EventStore.recordDropped stores
            // it; any other index throws.
            list.add(Pair(DropReason.entries[c.getInt(1)], c.getLong(2)))
        }
        for ((source, list) in droppedCounts) builder.entries!!.add(Pair(source, list))
        // The builder's entries and label must already be set, or this throws.
        return DropMetrics(builder.head, builder.entries!!, builder.summary, builder.label!!)
    }
}
