/*
 * Tests the memory cache's get-or-compute: callers of one key share one computation, and failures
 * are not kept. Entries leave past the entry cap, past the weight cap, after the ttl and when
 * invalidated; each value weighs as much as the number itself.
 */
package app.boundary

import com.altatix.cache.MemoryPolicy
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

class MemoryCacheTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private fun cache(entries: Long = 8, weight: Long = 1000, ttl: Duration = Duration.ofHours(1)) =
        MemoryCache<String, Int>(scope, MemoryPolicy(entries, ttl, weight), weigher = { it.toLong() })

    @Test
    fun `concurrent callers share one computation and a failure is not kept`() = runBlocking {
        val cache = cache()
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        // The first computation waits on the gate, so the second caller arrives while it is still
        // running and takes its 5.
        val first = async { cache.get("k") { runs++; gate.await(); 5 } }
        val second = async { cache.get("k") { runs++; 6 } }
        gate.complete(Unit)
        assertEquals(listOf(5, 5), listOf(first.await(), second.await()))
        assertEquals(1, runs)
        assertFailsWith<IllegalStateException> { cache.get("bad") { error("no") } }
        assertEquals(7, cache.get("bad") { 7 })
    }

    @Test
    fun `entries go past the caps, after the ttl and when invalidated`() = runBlocking {
        var runs = 0
        val capped = cache(entries = 2)
        for (key in listOf("a", "b", "a", "c", "a", "b")) capped.get(key) { runs++; 1 }
        // Four runs: the first computes of a, b and c, plus one recompute after the two-entry cap
        // evicted one.
        assertEquals(4, runs)
        val heavy = cache(weight = 10)
        heavy.get("a") { 6 }
        heavy.get("b") { 6 }
        // Two entries weighing 6 each make 12, over the cap of 10, so one is dropped.
        assertEquals(1 to 6L, heavy.size to heavy.weight)
        val expiring = cache(ttl = Duration.ZERO)
        expiring.get("a") { 1 }
        assertEquals(2, expiring.get("a") { 2 })
        val dropped = cache()
        dropped.get("x1") { 1 }
        dropped.get("y1") { 1 }
        dropped.invalidateWhen { it.startsWith("x") }
        assertEquals(listOf(9, 1), listOf(dropped.get("x1") { 9 }, dropped.get("y1") { 9 }))
    }
}
