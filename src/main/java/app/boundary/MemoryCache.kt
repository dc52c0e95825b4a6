package app.boundary

import com.altatix.cache.MemoryPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * Computes each key once and keeps the value within [policy]: callers of a key being computed
 * share that computation, which runs in [supervisor]; a failure is not kept. The least recently
 * used entries go first past the entry or weight cap, and every entry goes after the policy's ttl.
 */
class MemoryCache<K, V>(
    private val supervisor: CoroutineScope,
    private val policy: MemoryPolicy,
    private val weigher: (V) -> Long,
) {
    private class Entry<V>(val value: Deferred<V>, val created: Long) {
        var weight = 0L
    }

    // Access order, so the first entry is the least recently used.
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)

    val size: Int get() = synchronized(entries) { entries.size }
    val weight: Long get() = synchronized(entries) { entries.values.sumOf { it.weight } }

    suspend fun get(key: K, compute: suspend () -> V): V {
        val entry =
            synchronized(entries) {
                entries[key]?.takeUnless { System.nanoTime() - it.created > policy.ttl.toNanos() }
                    ?: Entry(supervisor.async { compute() }, System.nanoTime()).also { entries[key] = it }
            }
        val value =
            try {
                entry.value.await()
            } catch (e: Throwable) {
                synchronized(entries) { if (entries[key] === entry) entries.remove(key) }
                throw e
            }
        synchronized(entries) {
            if (entries[key] === entry) {
                entry.weight = weigher(value)
                evict()
            }
        }
        return value
    }

    fun invalidateWhen(predicate: (K) -> Boolean) {
        synchronized(entries) { entries.keys.removeAll(predicate) }
    }

    private fun evict() {
        val iterator = entries.values.iterator()
        var total = entries.values.sumOf { it.weight }
        var count = entries.size
        while (iterator.hasNext() && (count > policy.maxEntries || total > policy.maxWeightBytes)) {
            val oldest = iterator.next()
            if (!oldest.value.isCompleted) continue
            total -= oldest.weight
            count--
            iterator.remove()
        }
    }
}
