/*
 * Tests TraceRequestTool over an Express server and a TypeScript client. The tool takes JSON input
 * naming either a place in a file or a request. Its text output is compared whole, which pins the
 * wording and the normalized path form /api/orders/{}. Bad input must raise ToolSupport.ToolError
 * with a fixed message, or with a hint when the folder is missing.
 */
package com.altatix.boundary.tool

import app.boundary.ToolSupport
import app.boundary.Workspace
import com.altatix.apidoc.ApiDocManager
import com.altatix.boundary.BoundaryManager
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.json.JsonMapper

class TraceRequestToolTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Files always go into the temporary folder while the workspace opens folder. A path that does
     * not exist therefore gives a tool with no folder to read.
     */
    private fun tool(folder: Path = dir): TraceRequestTool {
        val files = mapOf(
            "server/app.js" to "const app = express();\napp.get('/api/orders/:id', (req, res) => res.json({}));\napp.post('/api/orders', h);",
            "web/orders.ts" to "export async function load(id: string) {\n  return fetch(`/api/orders/${'$'}{id}`);\n}\nfetch(url);",
        )
        for ((name, text) in files) dir.resolve(name).also { it.parent.createDirectories() }.writeText(text)
        val workspace = Workspace(folder)
        val docs = ApiDocManager(workspace)
        return TraceRequestTool(BoundaryManager(workspace, { docs }, CoroutineScope(SupervisorJob())))
    }

    /**
     * Parses the input with a default Jackson JsonMapper and runs the suspending execute on the
     * test thread.
     */
    private fun run(tool: TraceRequestTool, input: String) = runBlocking { tool.execute(JsonMapper.builder().build().readTree(input)) }

    @Test
    fun `a place on a request or a route, and a span`() {
        val tool = tool()
        val request = run(tool, """{"place":"web/orders.ts:2"}""")
        assertEquals(
            "- GET /api/orders/{} reaches the route server/app.js:2: GET /api/orders/:id (matched with a path parameter)",
            request.text,
        )
        assertEquals("1 across from web/orders.ts:2", request.summary)
        assertEquals(
            "- GET /api/orders/{} is called from web/orders.ts:2: fetch(`/api/orders/${'$'}{id}`) (matched with a path parameter)",
            run(tool, """{"place":"./server/app.js:2"}""").text,
        )
        // A column after the line gives the same answer as the line alone.
        assertEquals(request.text, run(tool, """{"place":"web/orders.ts:2:10"}""").text)
        // The range 1-4 takes in every request on those lines. That includes the unlinked
        // fetch(url), which is reported as GET with an unknown path.
        assertEquals(
            request.text + "\n- not linked, GET {}: The URL is a value the code does not settle: `url`.",
            run(tool, """{"place":"web/orders.ts:1-4"}""").text,
        )
    }

    @Test
    fun `a request lists its routes and callers`() {
        val tool = tool()
        // A lowercase method and an Express-style :id parameter are both accepted in a request.
        assertEquals(
            "GET /api/orders/{}, answered at server/app.js:2 (express): GET /api/orders/:id\n" +
                "  - called from web/orders.ts:2: fetch(`/api/orders/${'$'}{id}`) (matched with a path parameter)",
            run(tool, """{"request":"get /api/orders/:id"}""").text,
        )
        // With no method, the request matches only the POST route, the one whose path is exactly
        // /api/orders.
        assertEquals(
            "POST /api/orders, answered at server/app.js:3 (express): POST /api/orders\n" +
                "  No request in the folder reaches it (another service or a client outside the folder may).",
            run(tool, """{"request":"/api/orders"}""").text,
        )
    }

    @Test
    fun `mistakes the tool checks for`() {
        val tool = tool()
        for ((input, message) in listOf(
            """{}""" to "Give `place` or `request`.",
            """{"place":" "}""" to "Give `place` or `request`.",
            """{"place":"web/orders.ts"}""" to "\"web/orders.ts\" has no line.",
            """{"place":"./:3"}""" to "\"./:3\" has no file.",
            """{"place":"a.ts:0"}""" to "\"a.ts:0\" has no valid one-based line.",
            """{"place":"a.ts:5-2"}""" to "\"a.ts:5-2\" has no valid one-based line range.",
            """{"request":"GET ?x"}""" to "\"GET ?x\" has no path.",
        )) {
            // Passing input as the assertion message names the failing case.
            assertEquals(message, assertFailsWith<ToolSupport.ToolError> { run(tool, input) }.message, input)
        }
        val missing = tool(dir.resolve("gone"))
        for (input in listOf("""{"place":"a.ts:1"}""", """{"request":"/a"}""")) {
            assertEquals("open a folder first.", assertFailsWith<ToolSupport.ToolError> { run(missing, input) }.hint)
        }
    }
}
