package com.altatix.boundary.http

import app.boundary.mergeTextPieces

/**
 * Null segments are variables; rest marks a trailing catch-all that takes any remaining segments.
 */
internal data class PathTemplate(
    val segments: List<String?>,
    val rest: Boolean = false,
) {
    /**
     * Renders segments ["users", null] with rest set as "/users/{}/{...}".
     */
    override fun toString(): String = "/" + (segments.map { it ?: "{}" } + if (rest) listOf("{...}") else emptyList()).joinToString("/")

    companion object {
        private val SCHEME = listOf("http://", "https://", "ws://", "wss://")

        fun parse(path: String): PathTemplate {
            // Empty pieces are dropped, so "/a//b/" gives ["a", "b"].
            val raw = stripQuery(path).split('/').filter { it.isNotEmpty() }
            // Only the last segment is checked for a catch-all.
            val catchAll = raw.lastOrNull()?.let(::isCatchAll) == true
            val pieces = (if (catchAll) raw.dropLast(1) else raw).map { if (isVariable(it)) null else it }
            return PathTemplate(pieces, catchAll)
        }

        /** A query or fragment cuts the path off — `?`/`#` inside a `{}`/`[]`/`<>` template belong to the variable. */
        private fun stripQuery(path: String): String {
            // Bracket depth. Closers at depth zero are ignored so it never goes negative.
            var depth = 0
            for (i in path.indices) {
                when (path[i]) {
                    '{', '[', '<' -> depth++
                    '}', ']', '>' -> if (depth > 0) depth--
                    '?', '#' -> if (depth == 0) return path.substring(0, i)
                }
            }
            return path
        }

        /**
         * Parse an opaque URL to a template, or null if there is no template-shaped path. The templated portion is
         * the path between the host and the first query or fragment marker (`?`/`#`). A relative (origin-less) URL
         * parses only when [allowRelative] is set.
         */
        fun fromPieces(
            pieces: List<UrlPiece>,
            allowRelative: Boolean,
        ): PathTemplate? {
            val work = pieces.mergeTextPieces().toMutableList()
            when (val first = work.firstOrNull() ?: return null) {
                is UrlPiece.Hole -> {
                    // A leading hole counts as the origin only when the next literal starts the
                    // path with '/'. The hole is then dropped so it is not read as a variable.
                    val path = work.getOrNull(1) as? UrlPiece.Text ?: return null
                    if (!path.text.startsWith('/')) return null
                    work.removeAt(0)
                }

                is UrlPiece.Text -> {
                    when {
                        SCHEME.any { first.text.startsWith(it, ignoreCase = true) } -> {
                            // Absolute URL: the path starts after the host. If the query/fragment opens
                            // before that path, there is none — cut there rather than borrowing a `/`
                            // out of the query string.
                            val rest = first.text.substringAfter("://")
                            val slash = rest.indexOf('/')
                            val queryFragment = rest.indexOfFirst { it == '?' || it == '#' }
                            if (queryFragment >= 0 && (slash < 0 || queryFragment < slash)) {
                                return PathTemplate(emptyList())
                            }
                            if (slash >= 0) {
                                work[0] = UrlPiece.Text(rest.substring(slash))
                            } else {
                                // The path continues past a later `${...}` hole: the first literal
                                // that reaches a `/` starts the path.
                                val after = work.drop(1)
                                var pieceAt = -1
                                var slashAt = -1
                                for ((index, piece) in after.withIndex()) {
                                    if (piece is UrlPiece.Text) {
                                        val s = piece.text.indexOf('/')
                                        val q = piece.text.indexOfFirst { it == '?' || it == '#' }
                                        // Same rule as for the first literal: a query or fragment
                                        // before the first slash means an empty path.
                                        if (q >= 0 && (s < 0 || q < s)) return PathTemplate(emptyList())
                                        if (s >= 0) {
                                            pieceAt = index
                                            slashAt = s
                                            break
                                        }
                                    }
                                }
                                if (pieceAt < 0) {
                                    // With no slash anywhere, a hole after the host may hold the
                                    // path, so the result is unknown. Literals alone mean no path
                                    // at all.
                                    return if (after.any { it is UrlPiece.Hole }) null else PathTemplate(emptyList())
                                }
                                val slashed = after[pieceAt] as UrlPiece.Text
                                work.clear()
                                work += UrlPiece.Text(slashed.text.substring(slashAt))
                                work += after.drop(pieceAt + 1)
                            }
                        }

                        // A protocol-relative URL (`//host/...`) is origin-bearing but starts with `/`:
                        // reject it up front, before the path-shape check below mistakes it for a path.
                        first.text.startsWith("//") -> return null

                        // Text such as "users/1" continues only when allowRelative is set.
                        !first.text.startsWith('/') && !allowRelative -> return null
                    }
                }
            }

            val segments = mutableListOf<String?>()
            val buffer = StringBuilder()
            var hole = false
            // Segments split on '/' across piece boundaries. A '?' or '#' in any literal ends the
            // path.
            scan@ for (piece in work) {
                when (piece) {
                    is UrlPiece.Hole -> {
                        // A hole makes the segment it lands in a variable (`:${id}`, `/v${n}/`).
                        hole = true
                    }

                    is UrlPiece.Text -> {
                        for (ch in piece.text) {
                            when (ch) {
                                '?', '#' -> {
                                    break@scan
                                }

                                '/' -> {
                                    flushSegment(buffer, hole, segments)
                                    // The flag marks only the segment being built, so it clears at
                                    // each slash.
                                    hole = false
                                }

                                else -> {
                                    buffer.append(ch)
                                }
                            }
                        }
                    }
                }
            }
            // Flushes the last segment, which has no trailing slash.
            flushSegment(buffer, hole, segments)
            // The result never sets the catch-all flag.
            return PathTemplate(segments)
        }

        /** A `{id}`/`:int`/`[slug]`/`<int:id>`/`*` path variable or a `${…}` hole spanned by a segment. */
        private fun isVariable(segment: String): Boolean =
            (segment.startsWith('{') && segment.endsWith('}')) ||
                segment.startsWith(':') ||
                (segment.startsWith('[') && segment.endsWith(']')) ||
                (segment.startsWith('<') && segment.endsWith('>')) ||
                segment.startsWith('*') ||
                (segment.contains('{') && segment.contains('}'))

        // Accepts "{p...}", "{p*}", "{p:path}", "*…", "[...", "[[..." and "<path:…>".
        private fun isCatchAll(segment: String): Boolean =
            (
                segment.startsWith('{') &&
                    (segment.endsWith("...}") || segment.endsWith("*}") || segment.endsWith(":path}"))
            ) ||
                segment.startsWith('*') ||
                segment.startsWith("[...") ||
                segment.startsWith("[[...") ||
                segment.startsWith("<path:")

        private fun flushSegment(
            buffer: StringBuilder,
            hole: Boolean,
            segments: MutableList<String?>,
        ) {
            val text = buffer.toString()
            when {
                // A segment that held a hole is a variable; an empty segment adds nothing.
                hole -> segments.add(null)
                // Literal text can still spell a variable: "{id}" becomes null.
                text.isNotEmpty() -> segments.add(if (isVariable(text)) null else text)
            }
            buffer.setLength(0)
        }
    }
}
