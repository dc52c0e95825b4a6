/*
 * Checks each language's client-call extractor on a small source, flattening each found call to
 * one string so a whole file is compared in one assertion. Each string holds the line span, the
 * method or a dash, the URL with constants folded in and unknown parts as holes, the client
 * library, and tags for relative URLs and for wrapping functions.
 */
package app.boundary

import com.altatix.boundary.http.UrlPiece
import kotlin.test.Test
import kotlin.test.assertEquals

class ClientCallScannersTest {
    /** Each call as `line-endLine METHOD url via known [relative] [wraps(parameter)]`, holes as `{what}`. */
    private fun calls(factory: ClientCallFactory, path: String, source: String): List<String> =
        factory.buildCalls(ParserRegistry.parse(factory.language(path)!!, source.trimIndent())!!).map { c ->
            val url = c.url.joinToString("") { if (it is UrlPiece.Hole) "{${it.what}}" else (it as UrlPiece.Text).text }
            // Null entries drop out, so the relative and wrapper tags show only on calls that
            // carry them.
            listOfNotNull(
                "${c.line}-${c.endLine}", c.method ?: "-", url, c.via, c.known.toString(),
                "relative".takeIf { c.relative }, c.wraps?.let { "${it}(${c.parameter})" },
            ).joinToString(" ")
        }

    @Test
    fun `JavaScript and TypeScript clients`() {
        // `${'$'}` gives a literal dollar sign inside the raw string, so the parser sees
        // JavaScript template literals.
        val found = calls(HttpCallExtractor(), "web/api.ts", """
            const BASE = "/api";
            fetch(`${'$'}{BASE}/orders/${'$'}{id}`, { method: 'post' });
            axios.get(BASE + "/items");
            axios({ url: '/things', baseURL: 'http://h/api', method: 'put' });
            ky.delete('/api/k');
            got('/api/g');
            superagent.patch('/api/s');
            new WebSocket('ws://h/ws');
            new EventSource('/api/events');
            export function getJson(path) {
              return fetch(`/api${'$'}{path}`,
                { ...opts });
            }
            """)
        // BASE is folded into both the template and the concatenation, and 'post' comes out as
        // POST. Axios joins baseURL with url, and WebSocket takes the method WS. The two-line
        // fetch in getJson has no method, so it shows a dash.
        assertEquals(
            listOf(
                "2-2 POST /api/orders/{id} fetch true", "3-3 GET /api/items axios true",
                "4-4 PUT http://h/api/things axios true", "5-5 DELETE /api/k ky true", "6-6 GET /api/g got true",
                "7-7 PATCH /api/s superagent true", "8-8 WS ws://h/ws WebSocket true", "9-9 GET /api/events EventSource true",
                "11-12 - /api{path} fetch true getJson(path)",
            ),
            found,
        )
    }

    @Test
    fun `Python clients`() {
        val found = calls(PythonCallExtractor(), "app/client.py", """
            import requests
            BASE = "/api"
            requests.get(f"{BASE}/users/{uid}")
            httpx.post("/api/orders/%s" % oid)
            self.session.request("DELETE", "/api/{}/x".format(x))
            api_client.put(url=BASE + "/p")
            def call(path):
                return requests.get(BASE + path)
            """)
        // The f-string, `%` and `.format` forms each name their hole after the argument, and
        // `session.request` takes its method from its first argument.
        assertEquals(
            listOf(
                "3-3 GET /api/users/{uid} requests true", "4-4 POST /api/orders/{oid} httpx true",
                "5-5 DELETE /api/{x}/x session true", "6-6 PUT /api/p api_client true", "8-8 GET /api{path} requests true call(path)",
            ),
            found,
        )
    }

    @Test
    fun `Go clients`() {
        val found = calls(GoClientCallScanner(), "svc/client.go", """
            package svc
            const base = "/api"
            func a(ctx context.Context) {
                http.Get(fmt.Sprintf("%s/users/%d", base, id))
                http.NewRequest(http.MethodPost, base + "/orders", nil)
                http.NewRequestWithContext(ctx, "PUT", "/api/p", nil)
                s.httpClient.Head("/api/h")
                http.PostForm("/api/f", v)
            }
            func Call(path string) { http.Get(base + path) }
            """)
        // Sprintf's %s takes base and %d becomes a hole named id; the method constant and the
        // string "PUT" are both read, and the context argument is skipped.
        assertEquals(
            listOf(
                "4-4 GET /api/users/{id} net/http true", "5-5 POST /api/orders net/http true", "6-6 PUT /api/p net/http true",
                "7-7 HEAD /api/h net/http true", "8-8 POST /api/f net/http true", "10-10 GET /api{path} net/http true Call(path)",
            ),
            found,
        )
    }

    @Test
    fun `Java clients`() {
        val found = calls(HttpCallScanner(), "src/A.java", """
            class A {
              private static final String BASE = "/api";
              interface Svc {
                @GET("users/{id}") Call<U> user(@Path("id") String id);
                @HTTP(method = "DELETE", path = "/api/x")
                Call<Void> remove();
              }
              void f(String path) {
                restTemplate.getForObject(BASE + path, U.class);
                new Request.Builder().url(String.format("%s/orders", BASE)).post(body).build();
                webClient.post().uri("/api/p").retrieve();
                restTemplate.exchange("/api/e", HttpMethod.PUT, null, String.class);
                new Request.Builder().method("PATCH", b).url("/api/m").build();
              }
            }
            """)
        // The Retrofit path without a leading slash is tagged relative, and the @HTTP call spans
        // both annotation and method. getForObject defaults to GET, and OkHttp's method is read
        // whether it comes before or after url.
        assertEquals(
            listOf(
                "4-4 GET users/{id} retrofit true relative", "5-6 DELETE /api/x retrofit true",
                "9-9 GET /api{path} resttemplate true f(path)", "10-10 POST /api/orders okhttp true",
                "11-11 POST /api/p webclient true", "12-12 PUT /api/e resttemplate true", "13-13 PATCH /api/m okhttp true",
            ),
            found,
        )
    }

    @Test
    fun `Kotlin clients`() {
        val found = calls(KotlinHttpCallScanner(), "src/A.kt", """
            const val BASE = "/api"
            interface Svc {
                @POST("orders")
                fun create(): Call<Unit>
            }
            suspend fun load(path: String) {
                client.get("${'$'}BASE${'$'}path")
                httpClient.request("/api/r") { method = HttpMethod.Patch }
                Request.Builder().url("${'$'}{BASE}/o").delete().build()
            }
            """)
        // `$BASE` is folded while `$path` stays a hole, and the ktor call takes PATCH from its
        // trailing block.
        assertEquals(
            listOf(
                "3-4 POST orders retrofit true relative", "7-7 GET /api{path} ktor-client true load(path)",
                "8-8 PATCH /api/r ktor-client true", "9-9 DELETE /api/o okhttp true",
            ),
            found,
        )
    }
}
