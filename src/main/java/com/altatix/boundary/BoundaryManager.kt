package com.altatix.boundary

import app.boundary.ApiSpec
import app.boundary.BoundaryIndex
import app.boundary.BoundaryProcessor
import app.boundary.FfiBoundaryAnalyzer
import app.boundary.MemoryCache
import app.boundary.ReportBuilder
import app.boundary.Reporter
import app.boundary.RouteLinker
import app.boundary.Threads
import app.boundary.Workspace
import com.altatix.apidoc.ApiDocManager
import com.altatix.cache.MemoryPolicy
import com.altatix.client.response.SymbolResponse
import com.altatix.workspace.Crossing
import java.time.Duration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Computes and caches the boundary-link graph for the indexed workspace. The graph is built by
 * linkers (see [BoundaryProcessor]). Cached per snapshot root + snapshot id (so it's invalidated
 * on re-index) with a byte budget.
 */
class BoundaryManager(
    private val workspace: Workspace,
    private val docs: () -> ApiDocManager,
    scope: CoroutineScope,
    private val linkers: List<BoundaryProcessor> = listOf(RouteLinker(), FfiBoundaryAnalyzer()),
) : Reporter {
    /**
     * Total cached weight is capped at 33,554,432 bytes, and entries expire after an hour.
     */
    private val cache =
        MemoryCache<Key, BoundaryIndex>(
            supervisor = scope,
            policy =
                MemoryPolicy(
                    8L,
                    ttl = Duration.ofHours(1),
                    maxWeightBytes = 32L * 1024 * 1024,
                ),
            weigher = { it.weight },
        )

    fun report(b: ReportBuilder) {
        b.add("Links across boundaries", cache)
    }

    /** The boundary-link graph, resolved to symbol ids. Cached. */
    suspend fun getBoundaries(): BoundaryIndex {
        val root = workspace.rootPath() ?: return emptyResult
        // We need the active snapshot id for an exact cache key.
        val status = workspace.status()
        // A status root that differs from the workspace root means the snapshot is not this
        // root's, so nothing is computed or cached under this key.
        if (status.root.isNotEmpty() && status.root != root.toString()) return emptyResult
        val key = Key(root.toString(), status.snapshot ?: "")
        // Drop entries for this root from older snapshots before lookup, so a re-index never
        // serves a stale graph or keeps it in the byte budget.
        cache.invalidateWhen { it.root == key.root && it.snapshot != key.snapshot }
        return cache.get(key) { collectGraph() }
    }

    /** All boundary crossings on [file]:[line], whatever the [column]. */
    override suspend fun findCrossings(file: String, line: Int, column: Int): List<Crossing> =
        try {
            getBoundaries().findCrossings(file, line, line)
        } catch (e: CancellationException) {
            // Rethrow cancellation so the caller's coroutine still stops instead of getting an
            // empty list.
            throw e
        } catch (e: Exception) {
            // Failures degrade to an empty list.
            emptyList()
        }

    /** The boundary place at [file]:[line]. */
    suspend fun findPlace(file: String, line: Int): BoundaryPlace = getBoundaries().findPlace(file, line)

    /** Gather routes + source, run the linkers, resolve anchor ranges to symbol ids. */
    private suspend fun collectGraph(): BoundaryIndex {
        val routes = docs().endpoints().routes
        val snapshot = workspace.snapshot()
        val (files, sources) = runInterruptible(Dispatchers.IO) {
            val files = snapshot.index().files
            val sources = HashMap<String, String>(files.size)
            for (file in files) {
                // Unreadable or non-decodable files stay in files but have no source entry.
                runCatching { String(snapshot.read(file), Charsets.UTF_8) }.getOrNull()?.let { sources[file] = it }
            }
            files to sources
        }
        // Linkers see only the source+routes view.
        val spec = ApiSpec(files, sources::get, routes)
        val results = runInterruptible(Threads.dispatcher()) { linkers.map { it.process(spec) } }
        // Resolve [line,endLine] anchors to enclosing symbol ids (best-effort; null when no
        // symbol encloses them). Symbol lookups are cached so each anchored file is queried once.
        val symbolsByFile = HashMap<String, List<SymbolResponse>>()
        return runInterruptible(Dispatchers.IO) {
            fun resolve(end: BoundaryEnd): BoundaryEnd {
                // A failed symbol lookup is stored as an empty list, so that file is not queried
                // again and its anchors get a null id.
                val syms = symbolsByFile.getOrPut(end.file) {
                    (runCatching { snapshot.symbols(end.file) }.getOrNull() ?: emptyList()).filter { it.callable }
                }
                val enclosing = syms.filter { end.line in it.startLine..it.endLine }
                    .minByOrNull { it.endLine - it.startLine }
                    ?: syms.filter { it.startLine <= end.endLine && it.endLine >= end.line }
                        .minByOrNull { it.endLine - it.startLine }
                return end.copy(symbolId = enclosing?.id)
            }
            BoundaryIndex(
                links = results.flatMap { it.links }.map { it.copy(from = resolve(it.from), to = resolve(it.to)) },
                gaps = results.flatMap { it.gaps }.map { it.copy(end = resolve(it.end)) },
                ends = results.flatMap { it.servers }.map { resolve(it) },
            )
        }
    }

    private data class Key(val root: String, val snapshot: String)

    private companion object {
        val emptyResult = BoundaryIndex(emptyList(), emptyList(), emptyList())
    }
}
