package com.altatix.workspace

/** One boundary crossing seen from a place: the other end, and how it was linked. */
data class Crossing(
    val kind: String,
    val direction: String,
    val key: String,
    val file: String,
    val line: Int,
    val symbolId: String?,
    val confidence: String,
    val code: String,
)
