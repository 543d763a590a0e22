/*
 * Keeps transport events, dropped-event counts per source and reason, and one row with the last
 * metrics upload time. The database is built on first use, and that first use stamps the upload
 * time from the clock. Grouped work runs through inTransaction, and withCursor closes its cursor
 * even when fn throws.
 */
package eventstore

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import metrics.DropReason

/** Events, dropped-event counts and the last metrics upload time, in an in-memory SQLite database. */
class EventStore(val clock: Clock, val config: Config) {
    fun interface Clock { fun now(): Long }

    class Config(val maxAgeMs: Long)

    private val db by lazy {
        SQLiteDatabase.create(null).apply {
            execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL)")
            execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY(log_source, reason))")
            execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
            execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.now()))
        }
    }

    fun database() = db

    /** Adds [count] to the dropped count of ([logSource], [reason]). */
    fun recordDropped(count: Int, reason: DropReason, logSource: String) {
        // Upserts on the (log_source, reason) key, so recording 3 and then 2 drops for one pair
        // leaves a single row with 5.
        db.execSQL("INSERT INTO log_event_dropped VALUES (?, ?, ?) ON CONFLICT DO UPDATE " +
            "SET events_dropped_count = events_dropped_count + excluded.events_dropped_count", arrayOf(logSource, reason.ordinal, count))
    }

    fun inTransaction(fn: (SQLiteDatabase) -> Any?): Any? {
        db.beginTransaction()
        try {
            // The transaction is marked successful only if fn returns; a throw skips that, so
            // endTransaction rolls the work back.
            return fn(db).also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        fun withCursor(cursor: Cursor, fn: (Cursor) -> Any?) = cursor.use(fn)
    }
}
