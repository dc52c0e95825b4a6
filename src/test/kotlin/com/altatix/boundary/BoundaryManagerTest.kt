/*
 * Drives BoundaryManager over a Flask route and a TypeScript fetch to check that linking runs once
 * per snapshot of the folder. Every query should be answered from that one run. A counting
 * processor wraps RouteLinker so the test sees each run, and rewriting a file must add exactly
 * one.
 */
package com.altatix.boundary

import app.boundary.BoundaryProcessor
import app.boundary.FfiBoundaryAnalyzer
import app.boundary.ReportBuilder
import app.boundary.RouteLinker
import app.boundary.Workspace
import com.altatix.apidoc.ApiDocManager
import com.altatix.workspace.Crossing
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class BoundaryManagerTest {
    @TempDir
    lateinit var dir: Path

    private fun write(name: String, text: String) = dir.resolve(name).also { it.parent.createDirectories() }.writeText(text)

    @Test
    fun `links a folder once per snapshot and answers the rest of the program`() = runBlocking {
        write("server/app.py", "from flask import Flask\napp = Flask(__name__)\n@app.get('/api/items')\ndef items():\n    return []\n")
        write("web/items.ts", "export function load() {\n  return fetch('/api/items');\n}\n")
        var runs = 0
        val counting = BoundaryProcessor { spec -> runs++; RouteLinker().process(spec) }
        val workspace = Workspace(dir)
        val docs = ApiDocManager(workspace)
        val manager = BoundaryManager(workspace, { docs }, CoroutineScope(SupervisorJob()), listOf(counting, FfiBoundaryAnalyzer()))

        val route = Crossing("http", "out", "GET /api/items", "server/app.py", 3, "server/app.py#items:4", "route-exact", "GET /api/items")
        assertEquals(listOf(route), manager.findCrossings("web/items.ts", 2, 1))
        assertEquals(listOf(route), manager.findPlace("web/items.ts", 2).crossings)
        assertEquals("web/items.ts#load:1", manager.getBoundaries().links.single().from.symbolId)
        // findCrossings, findPlace and getBoundaries above all shared one linking run.
        assertEquals(1, runs)
        val weight = manager.getBoundaries().weight
        assertEquals("Links across boundaries: 1 entries, $weight bytes\n", ReportBuilder().also(manager::report).toString())

        write("web/items.ts", "fetch('/api/item')\n")
        assertEquals(emptyList(), manager.findCrossings("web/items.ts", 2, 12))
        assertEquals("No route of the folder answers /api/item.", manager.findPlace("web/items.ts", 1).gaps.single().reason)
        assertEquals(2, runs)
    }
}
