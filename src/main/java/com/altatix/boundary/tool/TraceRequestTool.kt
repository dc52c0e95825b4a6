/*
 * Answers questions about requests that cross a boundary between client and server code, by
 * reading the link index that `BoundaryManager` builds. `execute` reads the JSON input and sends a
 * `place` to `resolvePlace`, or otherwise a `request` to `resolveRequest`. A place is split into a
 * file and a one-based line span, and the crossings and unlinked gaps that touch that span are
 * listed. A request is parsed into an optional method and a `PathTemplate`, then matched against
 * the index's links, route ends and gaps. Both paths return a text report, a short summary, the
 * code locations involved and a hint for the next step; bad input or a missing folder ends in a
 * `ToolSupport.error`.
 */
package com.altatix.boundary.tool

import com.altatix.ai.agent.ToolResult
import com.altatix.boundary.BoundaryManager
import com.altatix.boundary.BoundaryPlace
import com.altatix.boundary.http.PathTemplate
import com.altatix.client.response.CodeLocation
import app.boundary.NoFolderException
import app.boundary.Tool
import app.boundary.ToolSupport
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

class TraceRequestTool(private val boundaries: BoundaryManager) : Tool() {

    override val name = "trace_request"
    override val title = "Tracing a request"
    override val description =
        "Follow a request across a language or service boundary: which server route a client's call reaches " +
        "(fetch, axios, Ktor client, OkHttp, Retrofit, requests, httpx, net/http), or which places in the " +
        "folder call a route. Proven by method and path, never by a name alone; a URL no constant settles is " +
        "reported as unlinked, with why. Give `place` (`path/File.ts:42`, a line of the request or the route) " +
        "or `request` (`GET /api/orders/{id}`, or a path alone for every method)."

    /**
     * Neither property is marked required, so an input with neither one passes the schema and is
     * turned away by `execute` instead.
     */
    override val schema: JsonObjectSchema = JsonObjectSchema.builder()
        .addStringProperty("place", "A line of a request or a route: `path/File.ts:42`.")
        .addStringProperty(
            "request",
            "A method and path, `GET /api/orders/{id}`, or a path alone; a path parameter may be written " +
                "`{id}`, `:id` or `{}`.",
        )
        .build()

    override suspend fun execute(input: JsonNode): ToolResult {
        // A value that is missing, is not a string or is blank after trimming counts as absent, so
        // `{"place": "  "}` falls through to `request`.
        val place = input.get("place")?.takeIf { it.isString }?.asString()?.trim()?.takeUnless { it.isBlank() }
        val request = input.get("request")?.takeIf { it.isString }?.asString()?.trim()?.takeUnless { it.isBlank() }
        return when {
            // When both values are given, `place` wins and `request` is ignored.
            place != null -> resolvePlace(place)
            request != null -> resolveRequest(request)
            else -> throw ToolSupport.error(
                "Give `place` or `request`.",
                "call trace_request with a line of the request or route, or its method and path.",
            )
        }
    }

    private suspend fun resolvePlace(place: String): ToolResult {
        val (file, startLine, endLine) = parsePlace(place)
        val found = try {
            // A single line goes through `findPlace`; a range is filtered here from the full
            // index, using the same two lists that `findPlace` returns.
            if (startLine == endLine) {
                boundaries.findPlace(file, startLine)
            } else {
                val index = boundaries.getBoundaries()
                val crossings = index.findCrossings(file, startLine, endLine)
                val gaps = index.gaps.filter { it.end.file == file && it.end.line <= endLine && it.end.endLine >= startLine }
                BoundaryPlace(crossings, gaps)
            }
        } catch (e: NoFolderException) {
            throw ToolSupport.error(e.message, "open a folder first.")
        }
        val label = if (startLine == endLine) "$file:$startLine" else "$file:$startLine-$endLine"
        if (found.crossings.isEmpty() && found.gaps.isEmpty()) {
            return ToolSupport.result(
                "$label sends or answers no request the folder links.",
                "nothing across from $label",
                hint = "find the request's line with search_code, or give `request` with its method and path.",
            )
        }
        val builder = StringBuilder()
        for (crossing in found.crossings) {
            // Direction "out" means the asked line is the sending call and the crossing's file and
            // line are the route. Any other direction is worded as a route reached from that
            // place.
            val verb = if (crossing.direction == "out") "reaches the route" else "is called from"
            builder.appendLine(
                "- ${crossing.key} $verb ${crossing.file}:${crossing.line}: " +
                    "${crossing.code} (${describeConfidence(crossing.confidence)})",
            )
        }
        for (gap in found.gaps) builder.appendLine("- not linked, ${gap.end.key}: ${gap.reason}")

        // A crossing points at one line only, while a gap keeps its end's whole span; `distinct`
        // then drops locations that compare equal.
        val locations = found.crossings.map { CodeLocation(it.file, it.line, it.line, null) } +
            found.gaps.map { CodeLocation(it.end.file, it.end.line, it.end.endLine, null) }
        return ToolSupport.result(
            builder.toString().trimEnd(),
            when {
                // When there are no crossings, the summary counts the gaps; the early return above
                // guarantees that at least one gap exists here.
                found.crossings.isEmpty() -> "${found.gaps.size} unlinked at $label"
                else -> "${found.crossings.size} across from $label"
            },
            locations.distinct(),
            if (found.crossings.isEmpty()) "read the call with read_code to see how the URL is built."
            else "read the other end with read_code.",
        )
    }

    /** Splits `path/File.ts:42` (or a `:42-45` range) into the file and a validated one-based line span. */
    private fun parsePlace(input: String): Triple<String, Int, Int> {
        // The last colon is used, so a Windows drive such as `C:` stays in the path and only the
        // trailing number becomes the line.
        val colon = input.lastIndexOf(':')
        if (colon < 0) {
            throw ToolSupport.error("\"$input\" has no line.", "give it as `path/File.ts:42`.")
        }
        var path = input.substring(0, colon)
        var lineText = input.substring(colon + 1).trim()
        // An editor `path:line:column` carries the column too; the line is the part before it.
        if (lineText.isNotEmpty() && lineText.all { it.isDigit() }) {
            val innerColon = path.lastIndexOf(':')
            if (innerColon > 0) {
                val digits = path.substring(innerColon + 1)
                if (digits.isNotEmpty() && digits.all { it.isDigit() }) {
                    path = path.substring(0, innerColon)
                    lineText = digits
                }
            }
        }
        // The file is normalized before the empty check, so an input of `./:42` is rejected as
        // having no file.
        val file = normalizePath(path)
        if (file.isEmpty()) {
            throw ToolSupport.error("\"$input\" has no file.", "give it as `path/File.ts:42`.")
        }
        // A line of `0`, or text such as `x`, fails the `>= 1` test or the number parse and is
        // reported as an invalid line.
        if (!lineText.contains('-')) {
            val line = lineText.toIntOrNull()?.takeIf { it >= 1 }
                ?: throw ToolSupport.error(
                    "\"$input\" has no valid one-based line.",
                    "give it as `path/File.ts:42`.",
                )
            return Triple(file, line, line)
        }
        // `42-45` gives 42 and 45. `45-42` is rejected by `end < start`, while `42-` and `-5` are
        // rejected because one side does not parse.
        val start = lineText.substringBefore('-').toIntOrNull()?.takeIf { it >= 1 }
        val end = lineText.substringAfter('-').toIntOrNull()?.takeIf { it >= 1 }
        if (start == null || end == null || end < start) {
            throw ToolSupport.error(
                "\"$input\" has no valid one-based line range.",
                "give it as `path/File.ts:42` or `path/File.ts:42-45`.",
            )
        }
        return Triple(file, start, end)
    }

    private suspend fun resolveRequest(request: String): ToolResult {
        // `parse` returns null for empty input, or for a path made only of a query or fragment
        // such as `?a=1`.
        val asked = Asked.parse(request) ?: throw ToolSupport.error(
            "\"$request\" has no path.",
            "give it as `GET /api/orders/{id}` or `/api/orders/{id}`.",
        )
        val index = try {
            boundaries.getBoundaries()
        } catch (e: NoFolderException) {
            throw ToolSupport.error(e.message, "open a folder first.")
        }
        // The three lists are filtered independently with the same matcher, so a link can match
        // through its target key even when no route end matched.
        val links = index.links.filter { asked.matches(it.to.key) }
        val ends = index.ends.filter { asked.matches(it.key) }
        val gaps = index.gaps.filter { asked.matches(it.end.key) }
        if (ends.isEmpty() && links.isEmpty() && gaps.isEmpty()) {
            return ToolSupport.result(
                "No route or request in the folder is $request.",
                "no $request",
                hint = "list the folder's routes with the API section, or search_code for the path.",
            )
        }
        val builder = StringBuilder()
        for (end in ends) {
            // A link is shown under a route only when its target agrees with that route on file,
            // line and key.
            val endLinks = links.filter { it.to.file == end.file && it.to.line == end.line && it.to.key == end.key }
            val suffix = end.via?.let { " ($it)" }.orEmpty()
            builder.appendLine("${end.key}, answered at ${end.file}:${end.line}$suffix: ${end.code}")
            if (endLinks.isEmpty()) {
                builder.appendLine(
                    "  No request in the folder reaches it (another service or a client outside the folder may).",
                )
            }
            for (link in endLinks) {
                builder.appendLine(
                    "  - called from ${link.from.file}:${link.from.line}: ${link.from.code} " +
                        "(${describeConfidence(link.confidence)})",
                )
            }
        }
        // Links are listed on their own only when no route end matched; otherwise they are shown
        // only beneath their matching routes.
        if (ends.isEmpty()) {
            for (link in links) {
                builder.appendLine(
                    "${link.to.key}: ${link.from.file}:${link.from.line} -> ${link.to.file}:${link.to.line} " +
                        "(${describeConfidence(link.confidence)})",
                )
            }
        }
        for (gap in gaps) {
            builder.appendLine("Not linked, ${gap.end.file}:${gap.end.line}: ${gap.reason}")
        }

        // All matched links contribute their sending span to the locations, including any that
        // were not printed under a route.
        val locations = ends.map { CodeLocation(it.file, it.line, it.endLine, null) } +
            links.map { CodeLocation(it.from.file, it.from.line, it.from.endLine, null) } +
            gaps.map { CodeLocation(it.end.file, it.end.line, it.end.endLine, null) }
        return ToolSupport.result(
            builder.toString().trimEnd(),
            "${ends.size} routes, ${links.size} requests for $request",
            locations.distinct(),
            nextStep(ends.isNotEmpty(), links, gaps.isNotEmpty()),
        )
    }

    /** Turns backslashes into slashes and drops the leading `./` and `/` a path reference carries. */
    private fun normalizePath(path: String): String {
        // Backslashes are turned into slashes before the prefixes are stripped, so `.\src\a.ts`
        // becomes `./src/a.ts` and then `src/a.ts`. Repeated prefixes are stripped by the loops.
        var s = path.replace('\\', '/').trim()
        while (s.startsWith("./")) s = s.removePrefix("./")
        while (s.startsWith("/")) s = s.removePrefix("/")
        return s
    }

    /**
     * Links take priority over route ends, and ends take priority over gaps, so a route with both
     * callers and gaps gets the caller hint.
     */
    private fun nextStep(hasEnds: Boolean, links: List<com.altatix.boundary.BoundaryLink>, hasGaps: Boolean): String = when {
        links.isNotEmpty() -> "read a caller or the handler with read_code; trace_request with its place follows one request."
        hasEnds -> "nothing in the folder sends it; find_references on the handler lists its callers in its own language."
        hasGaps -> "read the unlinked call with read_code to see how the URL is built."
        else -> "read a caller or the handler with read_code; trace_request with its place follows one request."
    }

    /** Names the basis for trusting a connection: how the paths of its two ends line up. */
    private fun describeConfidence(confidence: String): String = when (confidence) {
        "route-exact" -> "every part of the path matches"
        "route-template" -> "matched with a path parameter"
        else -> confidence
    }

    /** An optional method in front of a path template. `parse` of an endpoint key reads the same `METHOD path` shape. */
    private data class Asked(val method: String?, val template: PathTemplate) {

        /**
         * The stored key is parsed with the same rules as the question. A method matches when
         * either side has none, when either side is `ANY`, or when both are equal: `GET` against
         * `ANY /a` matches, while `POST` against `GET /a` does not. Templates are compared with
         * `==`.
         */
        fun matches(key: String): Boolean {
            val asked = parse(key) ?: return false
            val methodMatches = method == null || asked.method == null || method == asked.method ||
                method == "ANY" || asked.method == "ANY"
            return methodMatches && template == asked.template
        }

        companion object {

            /**
             * Any run of whitespace separates the method from the path.
             */
            private val whitespace = Regex("\\s+")

            fun parse(input: String): Asked? {
                // Only the first two tokens are used, so `get /api/orders extra` reads as method
                // `GET` and path `/api/orders`.
                val parts = input.trim().split(whitespace).filter { it.isNotEmpty() }
                if (parts.isEmpty()) return null
                val method: String?
                val pathText: String
                if (parts.size == 1) {
                    method = null
                    pathText = parts[0]
                } else {
                    // The method is uppercased so that `get` and `GET` compare equal in `matches`.
                    method = parts[0].uppercase()
                    pathText = parts[1]
                }
                // Query and fragment are cut off first, so `/api/orders?id=1#top` becomes
                // `/api/orders`.
                val path = pathText.substringBefore('?').substringBefore('#')
                if (path.isEmpty()) return null
                return Asked(method, PathTemplate.parse(path))
            }
        }
    }
}
