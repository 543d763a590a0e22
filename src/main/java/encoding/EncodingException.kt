/*
 * An unchecked error for values that cannot be encoded.
 */
package encoding

class EncodingException(message: String) : RuntimeException(message)
