package com.altatix.client.response

/** A span of lines in a file, one-based. */
data class CodeLocation(
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val label: String?,
)
