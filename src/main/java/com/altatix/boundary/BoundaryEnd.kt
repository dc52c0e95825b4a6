package com.altatix.boundary

/** One end of a boundary crossing. */
data class BoundaryEnd(
    val kind: BoundaryKind,
    val role: String,
    val key: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val code: String,
    val symbolId: String? = null,
    val via: String? = null,
)
