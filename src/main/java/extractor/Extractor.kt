/*
 * Pulls caption bytes out of SEI payloads and gives each caption block to every track sink with
 * the unit's time. consume reads each payload's type and size with readValue and always jumps to
 * the payload's end. A size larger than the remaining data ends the walk.
 */
package extractor

import mediautil.ParsableBytes

interface PayloadConsumer {
    fun fillBuffer(timeUs: Long, data: ParsableBytes)
}

fun interface TrackSink {
    fun sampleData(timeUs: Long, data: ByteArray)
}

/** Reads CEA-608/708 caption bytes from the GA94 messages of an H.264 SEI unit. */
object SeiParser {
    // Country 0xB5, provider 0x0031, user id "GA94", user data type 3.
    private val GA94 = byteArrayOf(-75, 0, 49, 71, 65, 57, 52, 3)

    fun consume(timeUs: Long, n: ParsableBytes, outputs: Array<TrackSink>) {
        val d = n.data
        // The last byte is the rbsp trailing byte.
        while (n.bytesLeft() > 1) {
            val type = readValue(n)
            val size = readValue(n)
            val p = n.position
            if (size > n.bytesLeft()) return
            val flags = if (size > 8) d[p + 8].toInt() else 0
            // Needs payload type 4, the 0x40 flag and the eight-byte prefix; payloads of 8 bytes
            // or less get flags 0 and so never match.
            if (type == 4 && flags and 0x40 != 0 && d.copyOfRange(p, p + 8).contentEquals(GA94)) {
                // After the flags byte comes one em_data byte, then 3 bytes per caption.
                val cc = d.copyOfRange(p + 10, p + 10 + (flags and 31) * 3)
                for (o in outputs) o.sampleData(timeUs, cc)
            }
            n.position = p + size
        }
    }

    /** Sums bytes up to the first that is not 0xFF; a value cut off by the end is too large to fit. */
    private fun readValue(n: ParsableBytes): Int {
        var v = 0
        while (n.bytesLeft() > 0) {
            val b = n.data[n.position++].toInt() and 255
            // For example, bytes FF FF 05 read as 255 + 255 + 5 = 515.
            v += b
            if (b < 255) return v
        }
        return Int.MAX_VALUE
    }
}
