package com.altatix.apidoc

/** A server route a framework declares: method in upper case, path as written, where it stands. */
data class ApiRoute(
    val method: String,
    val path: String,
    val file: String?,
    val line: Int,
    val endLine: Int,
    val framework: String,
)
