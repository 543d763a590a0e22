package support

import rtsp.RtspHeaders

/** Collects RTSP headers: normalized name -> values, in insertion order. */
class HeaderBuilder(kind: Int) {
    val map = LinkedHashMap<String, MutableList<String>>()

    constructor(cseq: Int, userAgent: String, sessionId: String?) : this(0) {
        add("CSeq", cseq.toString())
        add("User-Agent", userAgent)
        if (sessionId != null) add("Session", sessionId)
    }

    fun add(name: String, value: String) {
        map.getOrPut(RtspHeaders.normalizeName(name)) { ArrayList() }.add(value)
    }

    /** Adds "Name: value" lines. */
    fun addLines(lines: List<String>) {
        for (l in lines) add(l.substringBefore(':').trim(), l.substringAfter(':').trim())
    }
}
