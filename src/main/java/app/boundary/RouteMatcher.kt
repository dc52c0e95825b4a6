package app.boundary

import com.altatix.boundary.http.PathTemplate
import com.altatix.boundary.http.RouteMatch
import com.altatix.boundary.http.ServerRoute

/**
 * Decides which declared route serves a request URL.
 *
 * The pipeline is: an exact match where every literal route segment must equal the
 * request segment at the same position; then, when no exact match fits the method and
 * the first request segment is a literal, a template match that treats request
 * placeholders as wildcards and needs at least one equal literal. A request whose path
 * matches several routes equally well is ambiguous and is refused as a [RouteMatch].
 * A route without a rest segment is preferred over an equally matching rest route.
 */
internal class RouteMatcher(routes: List<ServerRoute>) {
    // Routes bucketed by segment count for the common (non-rest) case, plus the rest routes
    // that are checked against any request at least as long as their template.
    private val routesBySegmentCount: Map<Int, List<ServerRoute>> =
        routes.filterNot { it.template.rest }.groupBy { it.template.segments.size }
    private val restRoutes: List<ServerRoute> = routes.filter { it.template.rest }

    /**
     * Both method and path are matched case-sensitively for segments, but the method comparison
     * ignores case.
     */
    fun match(method: String?, path: PathTemplate): RouteMatch {
        val methodUpper = method?.uppercase()
        var sameLenCandidates = routesBySegmentCount[path.segments.size].orEmpty()
        // Rest routes apply only when the request has at least as many segments as their template.
        val restCandidates = restRoutes.filter { it.template.segments.size <= path.segments.size }
        val candidates = sameLenCandidates + restCandidates

        // Number of equal literal segments, or null when the route does not match. A literal
        // route segment must equal the request segment at its position; route placeholders
        // match anything. With wildcardRequestPlaceholders = true a request placeholder is
        // skipped instead of being compared against the route literal.
        fun matchSegments(
            path: PathTemplate,
            template: PathTemplate,
            wildcardRequestPlaceholders: Boolean,
        ): Int? {
            var cost = 0
            for ((i, segment) in template.segments.withIndex()) {
                if (i >= path.segments.size) return null
                val requestSegment = path.segments[i]
                when {
                    // A route placeholder matches any request segment and adds nothing to the
                    // cost.
                    segment == null -> continue
                    // A skipped request placeholder also adds nothing, so only equal literals
                    // count.
                    wildcardRequestPlaceholders && requestSegment == null -> continue
                    requestSegment == segment -> cost++
                    else -> return null
                }
            }
            return cost
        }

        fun matchesMethod(routeMethod: String): Boolean {
            // Without a request method every route passes the method check.
            if (methodUpper == null) return true
            val r = routeMethod.uppercase()
            if (r == methodUpper) return true
            // These route methods accept any request method.
            if (r == "ANY" || r == "ALL" || r == "*") return true
            // A WS route also serves GET requests.
            if (r == "WS" && methodUpper == "GET") return true
            return false
        }

        val exactWithCosts = candidates.mapNotNull { route -> matchSegments(path, route.template, false)?.let { route to it } }
        val exactMethodMatches = exactWithCosts.filter { (route, _) -> matchesMethod(route.method) }
        // The template pass runs only when exact matching found nothing for this method and the
        // request starts with a literal.
        val templateWithCosts = if (exactMethodMatches.isEmpty() && path.segments.firstOrNull() != null) {
            candidates.mapNotNull { route ->
                matchSegments(path, route.template, true)?.takeIf { it > 0 }?.let { route to it }
            }
        } else {
            emptyList()
        }
        val templateMethodMatches = templateWithCosts.filter { (route, _) -> matchesMethod(route.method) }

        // Exact results always take precedence over template results.
        val methodMatches = if (exactMethodMatches.isNotEmpty()) exactMethodMatches else templateMethodMatches
        val nonMethodMatches = if (exactWithCosts.isNotEmpty()) exactWithCosts else templateWithCosts

        if (nonMethodMatches.isEmpty()) {
            return RouteMatch(null, null, "No route of the folder answers $path.")
        }
        // The path fits, but no route takes this method; the error lists, for example, "GET,
        // POST".
        if (methodMatches.isEmpty()) {
            val methods = nonMethodMatches.map { (route, _) -> route.method.uppercase() }.distinct().sorted().joinToString(", ")
            return RouteMatch(null, null, "$path is answered for $methods, not for $methodUpper.")
        }
        // More equal literals wins: for /users/me, a route /users/me scores 2 and /users/{id}
        // scores 1.
        val cost = methodMatches.maxOf { (_, score) -> score }
        val tied = methodMatches.filter { (_, score) -> score == cost }.map { (route, _) -> route }
        // Routes without a rest segment are more specific than rest routes.
        val preferred = tied.filterNot { it.template.rest }.ifEmpty { tied }
        // A route declared for exactly the request method wins over broader method routes.
        val disambiguated = if (method != null) {
            preferred.filter { it.method.equals(methodUpper, ignoreCase = true) }.ifEmpty { preferred }
        } else {
            preferred
        }
        // The same route reached twice is counted once, and sorting keeps the error text stable.
        val routes = disambiguated
            .distinctBy { Triple(it.method.uppercase(), it.end.file, it.end.line) to it.template }
            .sortedWith(
                compareBy(
                    { it.method },
                    { it.template.toString() },
                    { it.end.file },
                    { it.end.line },
                ),
            )
        if (routes.size > 1) {
            val described = routes.joinToString("; ") { "${it.method} ${it.template} at ${it.end.file}:${it.end.line}" }
            val subject = methodUpper ?: "A request"
            return RouteMatch(null, null, "$subject $path matches several routes equally: $described.")
        }
        // Never empty here, since every filter above falls back to its non-empty input.
        val route = routes.single()
        // Only when neither side has a placeholder or a rest segment.
        val routeExact = path.segments.all { it != null } && route.template.segments.all { it != null } && !route.template.rest
        return RouteMatch(route, if (routeExact) "route-exact" else "route-template", null)
    }
}
