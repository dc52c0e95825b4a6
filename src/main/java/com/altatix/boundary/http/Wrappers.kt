package com.altatix.boundary.http

import app.boundary.ScanResult

/**
 * Project-wide wrapper resolution across already-extracted files.
 *
 * Each file's calls that wrap a named wrapper are registered per file. Calls
 * whose wrapper is not known locally are then chased through the identifier
 * they pass along ([ClientCall.via]), resolved via the file's `aliases` and
 * `imports`, until nothing new is found. An explicit method on the call
 * overrides the resolved one.
 */
class Wrappers(files: List<ScanResult>) {

    /** `prefix` = URL pieces before the wrapper's hole; `method` null = no explicit method known. */
    data class Info(val prefix: List<UrlPiece>, val method: String?)

    /** wrapped name -> (file -> info), fully chased to concrete calls. */
    private val wrapsIndex: HashMap<String, MutableMap<String, Info>> = HashMap()

    init {
        // Seed: every file's own known calls carrying wraps invoke that wrapper locally.
        for (file in files) {
            for (call in file.calls.filter { it.known && it.wraps != null }) {
                // A method that is only the default counts as unknown, so an explicit method
                // elsewhere can override it.
                val method = call.method.takeUnless { call.defaultMethod }
                register(file.path, call.wraps!!, Info(call.prefix, method))
            }
        }
        // Chase: repeat until no file registers anything new.
        var changed = true
        /**
         * Each pass adds only (wrapper, file) pairs not yet indexed, so the loop ends when none
         * are left to add.
         */
        while (changed) {
            changed = false
            for (file in files) {
                for (call in file.calls) {
                    val wrapsCall = call.wraps ?: continue
                    if (call.known) continue // local: seed covered it
                    // Already have from this file?
                    if (wrapsIndex[wrapsCall]?.containsKey(file.path) == true) continue
                    // A null result here may succeed in a later pass, once another file registers
                    // the wrapper.
                    val info = resolve(file, call.via) ?: continue
                    val method = call.method.takeUnless { call.defaultMethod } ?: info.method
                    // The resolved prefix comes first: [Text("/api")] + [Text("/users")] gives
                    // [Text("/api"), Text("/users")].
                    register(file.path, wrapsCall, Info(info.prefix + call.prefix, method))
                    changed = true
                }
            }
        }
    }

    fun wrappedNames(): Set<String> = wrapsIndex.keys

    private fun register(path: String, wrapsCall: String, info: Info) {
        // put replaces any entry, so if one file seeds the same wrapper twice, the later call
        // wins.
        wrapsIndex.getOrPut(wrapsCall) { HashMap() }.put(path, info)
    }

    /** Resolve a bare arrived identifier in THIS file. */
    fun resolve(file: ScanResult, arrived: String): Info? {
        val original = file.aliases[arrived] ?: arrived
        val local = wrapsIndex[original] ?: wrapsIndex[arrived] ?: return null
        // An unaliased name prefers this file's own entry; an alias always goes through import
        // matching.
        if (original == arrived) local[file.path]?.let { return it }

        // Imported: match the reference against the registering files
        val ref = file.imports[arrived]
        val fromDir = file.path.substringBeforeLast('/', "")
        // Sorting by file key keeps the pick stable when several files match, since HashMap order
        // is not.
        return local.entries.sortedBy { it.key }.firstOrNull { (registeredPath, _) ->
            when {
                ref != null && ref.startsWith('.') && hasScriptExtension(file.path) ->
                    registeredPath in candidatePaths(fromDir, ref)
                ref != null && (file.path.endsWith(".kt") || file.path.endsWith(".java")) ->
                    matchesClassPath(registeredPath, ref)
                ref != null && file.path.endsWith(".py") ->
                    pythonCandidates(fromDir, ref).any { registeredPath == it || registeredPath.endsWith("/$it") }
                ref == null && !hasScriptExtension(file.path) && !file.path.endsWith(".py") ->
                    // no reference: same directory, same extension
                    registeredPath.substringBeforeLast('/', "") == fromDir &&
                        registeredPath.substringAfterLast('.') == file.path.substringAfterLast('.')
                else -> false
            }
        }?.value
    }

    /** The import's package matches the file's directory, or the import names the file's class in it. */
    private fun matchesClassPath(path: String, importFullName: String): Boolean {
        val pkg = path.substringBeforeLast('/', "").replace('/', '.')
        val cls = path.substringAfterLast('/').substringBeforeLast('.')
        val importPkg = importFullName.substringBeforeLast('.', "")
        if (importPkg.isEmpty()) return false
        // Example: "com/x/api/Client.kt" matches import "com.x.api.Foo" by package, or
        // "com.x.api.Client.get" by class.
        if (pkg == importPkg || pkg.endsWith(".$importPkg")) return true
        val importParent = importPkg.substringBeforeLast('.', "")
        return importPkg.substringAfterLast('.') == cls &&
            (importParent.isEmpty() || pkg == importParent || pkg.endsWith(".$importParent"))
    }

    private fun hasScriptExtension(path: String) = scriptExtensions.any { path.endsWith(it) }

    private fun candidatePaths(fromDir: String, specifier: String): List<String> {
        // Example: fromDir "src/api" with "../lib/http" gives "src/lib/http"; ".." above the root
        // is ignored.
        val parts = ArrayDeque(fromDir.split('/').filter { it.isNotEmpty() })
        for (segment in specifier.split('/')) when (segment) {
            "", "." -> {}
            ".." -> parts.removeLastOrNull()
            else -> parts.addLast(segment)
        }
        val base = parts.joinToString("/")
        val extension = scriptExtensions.firstOrNull { base.endsWith(it) }
        val stem = if (extension != null) base.removeSuffix(extension) else base
        // Tries the path as given, without its extension, with each script extension, and as a
        // directory index.
        return (listOf(base, stem) +
            scriptExtensions.map { stem + it } +
            scriptExtensions.map { "$stem/index$it" }).distinct()
    }

    /** Dots stand for directories; each leading dot beyond the first climbs one more. */
    private fun pythonCandidates(fromDir: String, specifier: String): List<String> {
        val dots = specifier.takeWhile { it == '.' }.length
        val named = specifier.drop(dots).split('.').filter { it.isNotEmpty() }
        // Example: fromDir "app/api" with "..core.http" gives "app/core/http"; without dots the
        // named path is used as is.
        val base = if (dots > 0) {
            val parts = ArrayDeque(fromDir.split('/').filter { it.isNotEmpty() })
            repeat(dots - 1) { parts.removeLastOrNull() }
            parts.addAll(named)
            parts.joinToString("/")
        } else {
            named.joinToString("/")
        }
        return if (base.isEmpty()) emptyList() else listOf("$base.py", "$base/__init__.py")
    }

    private companion object {
        private val scriptExtensions = listOf(".ts", ".tsx", ".js", ".jsx", ".mjs", ".cjs", ".mts", ".cts")
    }
}
