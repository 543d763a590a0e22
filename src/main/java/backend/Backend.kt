/*
 * Parses a backend reply body as one JSON object and keeps its nextRequestWaitMillis; org.json's
 * optLong gives 0 when the key is absent.
 */
package backend

import java.io.BufferedReader
import org.json.JSONObject

class BatchRequest(val logRequest: List<Any?>)

class BackendReply(val nextRequestMillis: Long) {
    companion object {
        fun parse(reader: BufferedReader) = BackendReply(JSONObject(reader.readText()).optLong("nextRequestWaitMillis"))
    }
}
