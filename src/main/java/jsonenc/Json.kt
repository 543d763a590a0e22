/*
 * Streams values as JSON through Android's JsonWriter. Strings, booleans, numbers, collections and
 * maps are written directly, recursing into their elements. Any other value is looked up by its
 * exact class, first in valueEncoders and then in objectEncoders, and the encoder's result is
 * written again through add. EncoderSettings bundles these choices, and its default fallback
 * throws EncodingException.
 */
package jsonenc

import android.util.JsonWriter
import encoding.EncodingException
import java.io.Writer

class EncoderSettings(
    val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>> = emptyMap(),
    val valueEncoders: Map<Class<*>, (Any) -> Any?> = emptyMap(),
    val fallbackEncoder: (Any) -> Unit = { throw EncodingException("Couldn't find encoder for type ${it.javaClass.name}") },
    val ignoreNulls: Boolean = false,
)

/** Writes values as JSON; objects of other classes go through the encoder maps, else the fallback. */
class JsonObjectEncoder(
    writer: Writer,
    val objectEncoders: Map<Class<*>, (Any) -> Map<String, Any?>>,
    val valueEncoders: Map<Class<*>, (Any) -> Any?>,
    val fallbackEncoder: (Any) -> Unit,
    val ignoreNulls: Boolean,
) {
    val jsonWriter = JsonWriter(writer)

    fun add(value: Any?) {
        val w = jsonWriter
        when (value) {
            null -> w.nullValue()
            is String -> w.value(value)
            is Boolean -> w.value(value)
            is Number -> w.value(value)
            is Collection<*> -> {
                w.beginArray()
                value.forEach(::add)
                w.endArray()
            }
            is Map<*, *> -> {
                w.beginObject()
                // ignoreNulls drops only null map entries, so {a=null, b=1} writes {"b":1}, while
                // nulls inside collections are still written; keys go through toString.
                for ((k, v) in value) if (v != null || !ignoreNulls) {
                    w.name(k.toString())
                    add(v)
                }
                w.endObject()
            }
            else -> {
                // Lookup is by exact class, so a subclass without its own entry goes to the
                // fallback.
                val enc = valueEncoders[value.javaClass]
                val obj = objectEncoders[value.javaClass]
                if (enc != null) add(enc(value)) else if (obj != null) add(obj(value)) else fallbackEncoder(value)
            }
        }
    }

    fun finish() = jsonWriter.flush()
}
