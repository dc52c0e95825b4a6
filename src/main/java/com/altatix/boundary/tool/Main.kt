/*
 * Runs one trace-request tool as a line protocol over the folder named by the first argument. Each
 * non-blank line of standard input is a JSON tool input, answered with the result's text, summary,
 * locations and hint, then a blank line. With no argument it prints the tool's name, title,
 * description and schema properties instead and reads nothing.
 */
package com.altatix.boundary.tool

import app.boundary.ToolSupport
import app.boundary.Workspace
import com.altatix.apidoc.ApiDocManager
import com.altatix.boundary.BoundaryManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import tools.jackson.core.JacksonException
import tools.jackson.databind.json.JsonMapper

/**
 * Does the agent host's part: `<folder>` as the argument, then one JSON tool input a line on
 * standard input, each answered with the tool's result. With no folder it shows the tool.
 */
fun main(args: Array<String>) {
    val workspace = Workspace(args.firstOrNull()?.let { Path.of(it) })
    val docs = ApiDocManager(workspace)
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    // The supervisor scope keeps one failed child job from cancelling the manager's other work.
    val tool = TraceRequestTool(BoundaryManager(workspace, { docs }, scope))
    if (args.isEmpty()) {
        println("${tool.name}: ${tool.title}")
        println(tool.description)
        for ((property, schema) in tool.schema.properties()) println("  $property: ${schema.description()}")
        return
    }
    val mapper = JsonMapper.builder().build()
    runBlocking {
        for (line in generateSequence(::readLine)) {
            if (line.isBlank()) continue
            try {
                val result = tool.execute(mapper.readTree(line))
                println(result.text)
                println("summary: ${result.summary}")
                for (location in result.locations) println("location: ${location.file}:${location.startLine}-${location.endLine}")
                result.hint?.let { println("hint: $it") }
            } catch (e: ToolSupport.ToolError) {
                println("error: ${e.message}")
                println("hint: ${e.hint}")
            } catch (e: JacksonException) {
                println("error: ${e.originalMessage}")
                println("hint: give one JSON object a line.")
            }
            println()
            System.out.flush()
        }
    }
}
