package app.boundary

import com.altatix.ai.agent.ToolResult
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/** A tool an AI agent calls with one JSON input. */
abstract class Tool {
    abstract val name: String
    abstract val title: String
    abstract val description: String
    abstract val schema: JsonObjectSchema

    abstract suspend fun execute(input: JsonNode): ToolResult
}
