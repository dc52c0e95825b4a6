package app.boundary

import com.altatix.ai.agent.ToolResult
import com.altatix.client.response.CodeLocation

/** Builds a tool's answers and its errors. */
object ToolSupport {
    /** A mistake in the tool's input or state, told to the agent with what to do instead. */
    class ToolError(message: String?, val hint: String) : RuntimeException(message)

    fun result(
        text: String,
        summary: String,
        locations: List<CodeLocation> = emptyList(),
        hint: String?,
    ): ToolResult = ToolResult(text, summary, locations, hint)

    fun error(message: String?, hint: String): ToolError = ToolError(message, hint)
}
