/*
 * Matches formats to codecs by mime type: a codec supports a format only when the format's type is
 * in the codec's set, so a null type never matches. eac3-joc has eac3 as its only alternative.
 */
package mediacodec

import media.Format

interface CodecScorer<T> {
    fun matches(o: T): Int
}

/** A codec of [mimeType] that decodes the formats of [supportedTypes]. */
class CodecInfo(val mimeType: String, private val supportedTypes: Set<String>) {
    /** No performance data exists, so [checkPerformance] is ignored. */
    fun isSupported(format: Format, checkPerformance: Boolean) = format.mimeType in supportedTypes
}

object CodecLookup {
    fun alternativeMimeType(format: Format) = if (format.mimeType == "audio/eac3-joc") "audio/eac3" else null
}
