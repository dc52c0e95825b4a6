/*
 * Normalizes a URL piece list in one pass by joining consecutive text pieces and dropping empty
 * text, while other pieces keep their order.
 */
package app.boundary

import com.altatix.boundary.http.UrlPiece

/**
 * Merges adjacent [UrlPiece.Text] entries and drops empty text pieces.
 */
internal fun List<UrlPiece>.mergeTextPieces(): List<UrlPiece> {
    val merged = mutableListOf<UrlPiece>()
    for (piece in this) {
        val last = merged.lastOrNull()
        when {
            piece is UrlPiece.Text && last is UrlPiece.Text ->
                merged[merged.size - 1] = UrlPiece.Text(last.text + piece.text)
            // Only reached when the previous piece is not text, such as at the start, so an empty
            // text is skipped rather than added.
            piece is UrlPiece.Text && piece.text.isEmpty() -> {}
            else -> merged += piece
        }
    }
    return merged
}
