package com.altatix.boundary.http

/** One HTTP request made by a client. */
data class ClientCall(
    val line: Int,
    val endLine: Int,
    val via: String,
    val method: String?,
    val url: List<UrlPiece>,
    val known: Boolean,
    val code: String,
    val relative: Boolean = false,
    val wraps: String? = null,
    val parameter: String? = null,
    val defaultMethod: Boolean = false,
) {
    /** The url pieces before the first hole filled by [parameter]. */
    val prefix: List<UrlPiece>
        get() {
            val out = mutableListOf<UrlPiece>()
            for (piece in url) {
                // Stops at the first matching hole, excluding it; when no hole matches, every
                // piece of the url is returned as the prefix.
                if (piece is UrlPiece.Hole && piece.what == parameter) break
                out.add(piece)
            }
            return out
        }
}
