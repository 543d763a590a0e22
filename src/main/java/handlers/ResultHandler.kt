/*
 * Takes a reply and discards it, success or failure alike; the kind is not stored.
 */
package handlers

/** Ignores the reply of a fire-and-forget call. */
class ResultHandler(kind: Int) : (Result<Unit>) -> Unit {
    override fun invoke(result: Result<Unit>) {}
}
