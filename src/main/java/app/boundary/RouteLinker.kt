/*
 * Builds HTTP links between client calls and the spec's server routes. Routes become file-anchored
 * ends in one fixed order, and each source file is parsed by the first adapter that claims its
 * language. Files showing no marker text are held back and parsed only once a wrapper name found
 * in parsed files appears in them. Each remaining call's URL pieces, plus any wrapper prefix,
 * become a path template. The template is matched against the routes, giving a link or a gap, and
 * both lists are deduplicated per file and line and then sorted.
 */
package app.boundary

import com.altatix.boundary.BoundaryEnd
import com.altatix.boundary.BoundaryGap
import com.altatix.boundary.BoundaryKind
import com.altatix.boundary.BoundaryLink
import com.altatix.boundary.BoundaryResult
import com.altatix.boundary.http.PathTemplate
import com.altatix.boundary.http.RouteMatch
import com.altatix.boundary.http.ServerRoute
import com.altatix.boundary.http.UrlPiece
import com.altatix.boundary.http.Wrappers

// RouteLinker: turns the spec's routes and each client adapter's scan into the shared
// boundary model — which call reaches which route, and which calls find no route or do
// not resolve to a URL at all.
public class RouteLinker(
    private val adapters: List<ClientCallFactory> =
        listOf(
            HttpCallExtractor(),
            PythonCallExtractor(),
            GoClientCallScanner(),
            DotNetClientAdapter(),
            HttpCallScanner(),
            KotlinHttpCallScanner(),
        ),
) : BoundaryProcessor {

  /**
   * Used as the kind of every call end built below.
   */
  val kind: BoundaryKind = BoundaryKind.HTTP

  public override fun process(spec: ApiSpec): BoundaryResult {
    // Routes without a file are dropped, since each end must be anchored. The key uses the parsed
    // template, while code keeps the raw path text.
    val routes: List<ServerRoute> =
        spec.routes
            .filter { it.file != null }
            .map { route ->
              val path: PathTemplate = PathTemplate.parse(route.path)
              ServerRoute(
                  route.method,
                  path,
                  BoundaryEnd(
                      kind = BoundaryKind.HTTP,
                      role = "route",
                      key = "${route.method} $path",
                      file = route.file!!,
                      line = route.line,
                      endLine = route.endLine,
                      code = route.method + " " + route.path,
                      via = route.framework))
            }
            .sortedWith(
                // One fixed ordering so every list built from the routes is stable.
                compareBy({ it.end.file }, { it.end.line }, { it.method }, { it.template.toString() }))
    // Built once from the sorted routes and shared by every direct and relative match.
    val matcher = RouteMatcher(routes)
    // Where a route is declared; a call found on one of these lines is the declaration itself.
    val definitions: Set<Pair<String, Int>> = routes.map { it.end.file to it.end.line }.toSet()
    val routeFiles: Set<String> = routes.map { it.end.file }.toSet()
    // Text that marks a file as possibly talking to this backend: the first segment of a
    // known route, or an absolute URL scheme.
    val routeMarkers: Set<String> =
        (routes
            .mapNotNull { it.template.segments.firstOrNull()?.let { first -> "/$first" } } +
            listOf("http://", "https://", "ws://", "wss://"))
            .toSet()

    // Minified bundles are skipped.
    fun isBundledOutput(path: String): Boolean {
      // Only the file name is tested: "dist/app.min.js" gives "app.min.js" and is skipped, while a
      // directory named "x.min.y" skips nothing.
      val fileName: String = path.substringAfterLast('/')
      return fileName.contains(".min.")
    }

    // Keyed by path. Insertion follows the sorted path order, and deferred files are appended
    // later.
    val scans = LinkedHashMap<String, ScanResult>()
    // Files that show neither a route-like URL nor a known client call; they are only read
    // once a wrapper name found elsewhere turns up in them.
    val pending = ArrayList<Triple<String, ClientCallFactory, String>>()
    for (path in spec.paths.sorted()) {
      if (isBundledOutput(path)) continue
      // Adapter list order is precedence: the first adapter returning a language wins. Files no
      // adapter claims are ignored.
      val adapter: ClientCallFactory = adapters.firstOrNull { it.language(path) != null } ?: continue
      val source: String = spec.sourceOf(path) ?: continue
      // Plain substring tests, so a marker inside a comment or string is enough to parse the file
      // now.
      if (routeMarkers.none { source.contains(it) } && CLIENT_MARKERS.none { source.contains(it) }) {
        pending.add(Triple(path, adapter, source))
        continue
      }
      // Parse failures are swallowed and the file is dropped, not deferred.
      val tree = runCatching { ParserRegistry.parse(adapter.language(path)!!, source) }.getOrNull() ?: continue
      scans[path] = ScanResult(path, adapter.buildCalls(tree), adapter.buildImports(tree), adapter.buildAliases(tree))
    }

    var wrappers = Wrappers(scans.values.toList())
    val seen = HashSet<String>()
    var fresh: Set<String> = wrappers.wrappedNames()
    // Deferred files matter only if some wrapper name exists to look for.
    if (fresh.isNotEmpty() && pending.isNotEmpty()) {
      val waiting = pending.toMutableList()
      // Read deferred files that mention a newly found wrapper, until no new wrappers appear.
      while (fresh.isNotEmpty() && waiting.isNotEmpty()) {
        // Names in seen are never searched for again in later rounds.
        seen.addAll(fresh)
        val added = ArrayList<ScanResult>()
        val iterator = waiting.iterator()
        while (iterator.hasNext()) {
          val (path, adapter, source) = iterator.next()
          if (fresh.none { source.contains(it) }) continue
          // Removed before parsing, so each deferred file is read at most once, even if its parse
          // fails.
          iterator.remove()
          val tree = runCatching { ParserRegistry.parse(adapter.language(path)!!, source) }.getOrNull() ?: continue
          val scan = ScanResult(path, adapter.buildCalls(tree), adapter.buildImports(tree), adapter.buildAliases(tree))
          scans[path] = scan
          added.add(scan)
        }
        // Every round either removes at least one waiting file or breaks here, so the loop ends.
        if (added.isEmpty()) break
        // Rebuilt because newly parsed files may define further wrappers.
        wrappers = Wrappers(scans.values.toList())
        fresh = wrappers.wrappedNames() - seen
      }
    }

    // putIfAbsent keeps the first result per file, line and route (links) or per file, line and
    // reason (gaps).
    val links = LinkedHashMap<Triple<String, Int, BoundaryEnd>, BoundaryLink>()
    val gaps = LinkedHashMap<Triple<String, Int, String>, BoundaryGap>()
    for (scan in scans.values.sortedBy { it.path }) {
      for (call in scan.calls) {
        // Calls carrying a wraps value are not linked themselves.
        if (call.wraps != null) continue
        // A call that is not known must resolve through a wrapper. Otherwise it is dropped with no
        // gap.
        val wrapper: Wrappers.Info? =
            if (call.known) null else (wrappers.resolve(scan, call.via) ?: continue)
        if ((scan.path to call.line) in definitions) continue
        // Route declarations read back as calls in the route files themselves.
        if (scan.path in routeFiles && call.via in ROUTE_VIAS) continue
        val pieces: List<UrlPiece> = (wrapper?.prefix ?: emptyList()) + call.url
        // The wrapper's method overrides a missing or default call method. For example, a call
        // with defaultMethod GET inside a POST wrapper becomes POST.
        val method: String? =
            if (wrapper != null && wrapper.method != null && (call.method == null || call.defaultMethod)) wrapper.method
            else call.method
        val template: PathTemplate? = PathTemplate.fromPieces(pieces, call.relative)
        // Non-text pieces show as "{}": Text("/users/") followed by a Hole shows "/users/{}", with
        // key "ANY /users/{}" when no method is known.
        val shown: Any =
            template ?: pieces.joinToString("") { if (it is UrlPiece.Text) it.text else "{}" }
        val end =
            BoundaryEnd(
                kind,
                "call",
                (method ?: "ANY") + " " + shown,
                scan.path,
                call.line,
                call.endLine,
                call.code,
                via = call.via)
        if (template == null) {
          val reason = "The URL is a value the code does not settle: " + describeUnsettled(pieces) + "."
          gaps.putIfAbsent(Triple(scan.path, call.line, reason), BoundaryGap(end, reason))
          continue
        }
        val match: RouteMatch =
            if (call.relative) matchRelative(matcher, routes, method, template) else matcher.match(method, template)
        val route = match.route
        if (route == null) {
          // Relies on the matcher giving a reason whenever it finds no route.
          val reason: String = match.reason!!
          gaps.putIfAbsent(Triple(scan.path, call.line, reason), BoundaryGap(end, reason))
          continue
        }
        // Relies on a confidence being present whenever a route was found.
        links.putIfAbsent(
            Triple(scan.path, call.line, route.end), BoundaryLink(kind, end, route.end, match.confidence!!))
      }
    }

    // Sorting makes the output independent of scan order. Servers keep the fixed route order.
    return BoundaryResult(
        links =
            links.values.sortedWith(
                compareBy({ it.from.file }, { it.from.line }, { it.to.file }, { it.to.line }, { it.to.key })),
        gaps = gaps.values.sortedWith(compareBy({ it.end.file }, { it.end.line }, { it.end.key }, { it.reason })),
        servers = routes.map(ServerRoute::end),
    )
  }

  // A relative URL may be the tail of a longer route: try aligning it with the end of each
  // route and keep the routes sharing the most literal segments.
  private fun matchRelative(
      index: RouteMatcher,
      routes: List<ServerRoute>,
      method: String?,
      template: PathTemplate,
  ): RouteMatch {
    // An exact match always wins over tail alignment.
    val direct: RouteMatch = index.match(method, template)
    if (direct.route != null) return direct
    val wanted: String? = method?.uppercase()
    val candidates: List<Pair<ServerRoute, Int>> =
        routes.mapNotNull { route ->
          val offset = route.template.segments.size - template.segments.size
          if (route.template.rest || offset <= 0) return@mapNotNull null
          val routeMethod = route.method.uppercase()
          // Routes declared ANY, ALL or * accept any method.
          if (wanted != null && routeMethod != wanted && routeMethod != "ANY" && routeMethod != "ALL" && routeMethod != "*") {
            return@mapNotNull null
          }
          // A null segment is a parameter. A route parameter accepts anything, but a template
          // parameter only fits a route parameter.
          val fits =
              template.segments.indices.all { i ->
                val segment = route.template.segments[offset + i]
                segment == null || segment == template.segments[i]
              } &&
                  template.segments.indices.all { i ->
                    !(template.segments[i] == null && route.template.segments[offset + i] != null)
                  }
          if (!fits) return@mapNotNull null
          val literal =
              template.segments.indices.count { i ->
                template.segments[i] != null && route.template.segments[offset + i] == template.segments[i]
              }
          // Matches with no shared literal are rejected, so a bare {id} does not end every route.
          if (literal == 0) null else route to literal
        }
    // With nothing aligned, the direct result's reason is kept.
    if (candidates.isEmpty()) return direct
    val best = candidates.maxOf { it.second }
    val closest: List<ServerRoute> = candidates.filter { it.second == best }.map { it.first }
    // Among tied routes, those with the exact method are preferred. If there are none, all tied
    // routes stay.
    val chosen: List<ServerRoute> =
        if (wanted != null) closest.filter { it.method.equals(wanted, ignoreCase = true) }.ifEmpty { closest }
        else closest
    // A unique route is reported with confidence "route-template". Otherwise the gap names every
    // tied route.
    return if (chosen.size == 1) {
      RouteMatch(chosen.single(), "route-template", null)
    } else {
      RouteMatch(
          null,
          null,
          (wanted ?: "A request") + " ..." + template + " ends several routes' paths: " +
              chosen.joinToString { it.method + " " + it.template } + ".")
    }
  }

  private fun describeUnsettled(pieces: List<UrlPiece>): String {
    // Unresolved holes are listed first, each in backticks, for example `base`, `id`.
    val holes = pieces.filterIsInstance<UrlPiece.Hole>().joinToString(", ") { "`" + it.what + "`" }
    if (holes.isNotEmpty()) return holes
    val text = pieces.filterIsInstance<UrlPiece.Text>().joinToString("") { it.text }
    // With no holes, the joined literal text is shown, or "an empty URL" when it has none.
    return if (text.isEmpty()) "an empty URL" else "not a path or URL (`$text`)"
  }

  /**
   * Both marker sets are matched as plain substrings, not parsed syntax.
   */
  private companion object {
    // Call names under which route declarations show up as calls.
    val ROUTE_VIAS: Set<String> = setOf("route", "routing", "path", "group")

    // Text that marks a file as making HTTP client calls.
    val CLIENT_MARKERS: List<String> =
        listOf(
            "fetch(",
            "fetch<",
            "axios",
            "ky(",
            "ky.",
            "got(",
            "got.",
            "superagent",
            "WebSocket(",
            "EventSource(",
            "requests.",
            "httpx.",
            "session.",
            "http.Get",
            "http.Post",
            "http.Head",
            "http.NewRequest",
            "client.",
            "Client.",
            "Request.Builder",
            "RestTemplate",
            "restTemplate",
            "WebClient",
            "@GET(",
            "@POST(",
            "@PUT(",
            "@PATCH(",
            "@DELETE(",
            "@HEAD(",
            "@OPTIONS(",
            "@HTTP(",
        )
  }
}
