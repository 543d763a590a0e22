/*
 * Writes raw bytes to a file. start opens the file and replaces any earlier content, encode
 * appends, and stop closes; encode called before start throws.
 */
package encoder

import java.io.FileOutputStream

/** Writes raw PCM to the file at [path]. */
class AudioEncoder(private val path: String) {
    private var out: FileOutputStream? = null

    fun start() {
        out = FileOutputStream(path)
    }

    fun encode(bytes: ByteArray) {
        out!!.write(bytes)
    }

    fun stop() {
        out?.close()
    }
}
