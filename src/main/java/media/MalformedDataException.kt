/*
 * An IOException for malformed media data; createMalformed builds one from a message and a cause,
 * and either may be null.
 */
package media

import java.io.IOException

class MalformedDataException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        fun createMalformed(message: String?, cause: Throwable?) = MalformedDataException(message, cause)
    }
}
