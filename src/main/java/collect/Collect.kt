/*
 * Read-only collection types. ImmutableSeq copies its source into an ArraySeq, and FrozenMap wraps
 * a map and snapshots its keys. SeqMultimap gives the shared empty sequence for an absent key.
 * SeqBuilder collects items and copies them out on build, so later adds do not change a built
 * sequence.
 */
package collect

abstract class ImmutableSeq<out E> : AbstractList<E>() {
    fun unmodifiableIterator(): Iterator<E> = iterator()

    companion object {
        fun <E> copyOf(items: Collection<E>): ImmutableSeq<E> = ArraySeq(items.toList())
    }
}

class ArraySeq<out E>(private val items: List<E>) : ImmutableSeq<E>() {
    override val size get() = items.size

    override fun get(index: Int) = items[index]

    companion object {
        val EMPTY = ArraySeq<Nothing>(listOf())
    }
}

/** A read-only map in insertion order. */
class FrozenMap<K, V>(private val m: Map<K, V>) {
    val keys: ImmutableSeq<K> = ImmutableSeq.copyOf(m.keys)

    fun get(key: K): V? = m[key]

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <K, V> fromEntries(size: Int, alternatingKeysAndValues: Array<Any?>, unused: Any?) =
            FrozenMap((0 until size).associate { alternatingKeysAndValues[2 * it] as K to alternatingKeysAndValues[2 * it + 1] as V })
    }
}

class SeqMultimap<K, V>(val map: FrozenMap<K, ImmutableSeq<V>>) {
    fun get(key: K): ImmutableSeq<V> = map.get(key) ?: ArraySeq.EMPTY
}

class SeqBuilder(expectedSize: Int) {
    private val items = ArrayList<Any?>(expectedSize)

    fun add(element: Any?) {
        items.add(element)
    }

    fun build() = ImmutableSeq.copyOf(items)
}
