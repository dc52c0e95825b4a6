package com.altatix.ai.agent

import com.altatix.client.response.CodeLocation

/** What a tool hands back to the agent: the text, a one-line summary, the places and a next step. */
data class ToolResult(
    val text: String,
    val summary: String,
    val locations: List<CodeLocation>,
    val hint: String?,
)
