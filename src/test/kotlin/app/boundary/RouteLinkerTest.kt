/*
 * Runs the route linker over in-memory client sources against a fixed list of express routes and
 * flattens the result. Each link shows the caller place, the method and normalized path, the route
 * it reached and the confidence, followed by each gap with its reason. The cases cover every
 * client language, calls that cannot be linked, wrappers imported from other files, and which
 * route wins when several could.
 */
package app.boundary

import com.altatix.apidoc.ApiRoute
import com.altatix.boundary.BoundaryResult
import kotlin.test.Test
import kotlin.test.assertEquals

class RouteLinkerTest {
    /**
     * Each route's line equals its place in the list, so `-> n` in the expected strings names the
     * nth route. The list mixes brace and colon parameters, a catch-all, and the WS and ANY
     * methods.
     */
    private val routes = listOf(
        ApiRoute("GET", "/api/orders/{id}", "server/app.js", 1, 1, "express"),
        ApiRoute("POST", "/api/orders", "server/app.js", 2, 2, "express"),
        ApiRoute("GET", "/api/users/me", "server/app.js", 3, 3, "express"),
        ApiRoute("GET", "/api/users/:id", "server/app.js", 4, 4, "express"),
        ApiRoute("GET", "/api/a/{x}/c", "server/app.js", 5, 5, "express"),
        ApiRoute("GET", "/api/a/b/{y}", "server/app.js", 6, 6, "express"),
        ApiRoute("GET", "/static/{p...}", "server/app.js", 7, 7, "express"),
        ApiRoute("WS", "/ws/chat", "server/app.js", 8, 8, "express"),
        ApiRoute("ANY", "/api/any", "server/app.js", 9, 9, "express"),
    )

    private fun link(sources: Map<String, String>): BoundaryResult =
        RouteLinker().process(ApiSpec(sources.keys.toList(), { sources[it]?.trimIndent() }, routes))

    /** Each link as `file:line METHOD path -> route line (confidence)`, each gap as `file:line: reason`. */
    private fun BoundaryResult.lines() =
        links.map { "${it.from.file}:${it.from.line} ${it.from.key} -> ${it.to.line} (${it.confidence})" } +
            gaps.map { "${it.end.file}:${it.end.line}: ${it.reason}" }

    @Test
    fun `calls in each language reach their routes`() {
        val result = link(mapOf(
            "web/a.ts" to "fetch(`/api/orders/${'$'}{id}`)",
            "py/a.py" to "requests.post('/api/orders')",
            "go/a.go" to "package a\nfunc f() { http.Get(\"/api/users/me\") }",
            "jvm/A.java" to "class A { void f() { restTemplate.getForObject(\"/api/any\", String.class); } }",
            "jvm/B.kt" to "interface S {\n  @GET(\"orders/{id}\")\n  fun get(): Call<O>\n}",
            "cs/A.cs" to "class A { Task F() => _client.PostAsync(\"orders\", body); }",
        ))
        // Holes print as `{}`. The relative paths `orders` and `orders/{id}` gain a leading slash
        // and reach the /api routes only as templates. The ANY route takes a GET.
        assertEquals(
            listOf(
                "cs/A.cs:1 POST /orders -> 2 (route-template)", "go/a.go:2 GET /api/users/me -> 3 (route-exact)", "jvm/A.java:1 GET /api/any -> 9 (route-exact)",
                "jvm/B.kt:2 GET /orders/{} -> 1 (route-template)", "py/a.py:1 POST /api/orders -> 2 (route-exact)",
                "web/a.ts:1 GET /api/orders/{} -> 1 (route-template)",
            ),
            result.lines(),
        )
        // One server end per route, whether reached or not.
        assertEquals(routes.size, result.servers.size)
    }

    @Test
    fun `calls that cannot be linked are reported with their reason`() {
        val result = link(mapOf(
            "web/a.ts" to """
                fetch(url)
                fetch('/api/nothing')
                fetch('/api/orders', { method: 'DELETE' })
                fetch(`/api/a/b/c`)
                """,
        ))
        // The last call gives a tie because /api/a/{x}/c and /api/a/b/{y} each match it with one
        // hole.
        assertEquals(
            listOf(
                "web/a.ts:1: The URL is a value the code does not settle: `url`.",
                "web/a.ts:2: No route of the folder answers /api/nothing.",
                "web/a.ts:3: /api/orders is answered for POST, not for DELETE.",
                "web/a.ts:4: GET /api/a/b/c matches several routes equally: GET /api/a/b/{} at server/app.js:6; GET /api/a/{}/c at server/app.js:5.",
            ),
            result.lines(),
        )
    }

    @Test
    fun `calls through wrappers in other files take the wrapper's prefix and method`() {
        val result = link(mapOf(
            "web/lib/http.ts" to "export function getJson(path) { return fetch(`/api${'$'}{path}`) }",
            "web/a.ts" to "import { getJson } from './lib/http';\ngetJson('/users/me')",
            "web/b.ts" to "import { getJson as gj } from './lib/http.ts';\ngj('/orders/7')",
            "py/http.py" to "def post(path):\n    return requests.post('/api' + path)",
            "py/use.py" to "from .http import post\npost('/orders')",
            "src/com/x/Api.kt" to "package com.x\nfun fetchIt(path: String) = client.get(\"/api${'$'}path\")",
            "src/com/y/Use.kt" to "package com.y\nimport com.x.fetchIt\nfun f() = fetchIt(\"/any\")",
            "src/com/x/Http.java" to "package com.x;\nclass Http { static U getJson(String path) { return restTemplate.getForObject(\"/api\" + path, U.class); } }",
            "src/com/y/Use.java" to "package com.y;\nimport static com.x.Http.getJson;\nclass Use { void f() { getJson(\"/any\"); } }",
            "go/api.go" to "package a\nfunc Call(path string) { http.Get(\"/api\" + path) }",
            "go/use.go" to "package a\nfunc g() { Call(\"/users/me\") }",
        ))
        // Aliased, relative and static imports, and Go's shared package, all lead to the wrapper,
        // whose /api prefix and method are added to the argument. The wrappers' own calls add
        // neither links nor gaps.
        assertEquals(
            listOf(
                "go/use.go:2 GET /api/users/me -> 3 (route-exact)", "py/use.py:2 POST /api/orders -> 2 (route-exact)",
                "src/com/y/Use.java:3 GET /api/any -> 9 (route-exact)", "src/com/y/Use.kt:3 GET /api/any -> 9 (route-exact)",
                "web/a.ts:2 GET /api/users/me -> 3 (route-exact)", "web/b.ts:2 GET /api/orders/7 -> 1 (route-template)",
            ),
            result.lines(),
        )
    }

    @Test
    fun `route matching prefers exact literals, plain routes and the request's own method`() {
        val result = link(mapOf(
            "web/a.ts" to """
                fetch('/api/users/me')
                fetch(`/api/users/${'$'}{id}`)
                fetch('/static/js/app.js')
                new WebSocket('ws://h/ws/chat')
                fetch('/ws/chat')
                fetch('/api/any', { method: 'PATCH' })
                """,
        ))
        assertEquals(
            listOf(
                "web/a.ts:1 GET /api/users/me -> 3 (route-exact)", "web/a.ts:2 GET /api/users/{} -> 4 (route-template)",
                "web/a.ts:3 GET /static/js/app.js -> 7 (route-template)", "web/a.ts:4 WS /ws/chat -> 8 (route-exact)",
                "web/a.ts:5 GET /ws/chat -> 8 (route-exact)", "web/a.ts:6 PATCH /api/any -> 9 (route-exact)",
            ),
            result.lines(),
        )
    }
}
