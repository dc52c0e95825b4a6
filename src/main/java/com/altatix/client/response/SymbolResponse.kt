package com.altatix.client.response

/** A function, method or class of a file; [callable] is false for classes. */
data class SymbolResponse(
    val id: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)
