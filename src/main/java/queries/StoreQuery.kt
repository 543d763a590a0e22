/*
 * Lists each transport that has pending events once, each at default upload priority. It has the
 * function type EventStore.inTransaction takes, and the cursor is closed after reading.
 */
package queries

import android.database.sqlite.SQLiteDatabase
import transport.UploadContext
import transportapi.UploadPriority

/** Lists the transports that have pending events. */
class StoreQuery(kind: Int) : (SQLiteDatabase) -> Any? {
    override fun invoke(db: SQLiteDatabase) = db.rawQuery("SELECT DISTINCT transport_name FROM events", null).use {
        buildList { while (it.moveToNext()) add(UploadContext(it.getString(0), UploadPriority.DEFAULT)) }
    }
}
