package com.altatix.boundary.http

/**
 * One piece of a statically-resolved URL: a literal string part, or a dynamic hole
 * whose expression could not be folded to a literal.
 */
sealed interface UrlPiece {
    data class Text(val text: String) : UrlPiece
    /**
     * Text unknown statically; `what` describes the expression that could not be folded.
     */
    data class Hole(val what: String) : UrlPiece
}
