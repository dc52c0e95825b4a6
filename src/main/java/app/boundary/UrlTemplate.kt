package app.boundary

import com.altatix.boundary.http.UrlPiece

private val httpMethods = setOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD", "OPTIONS")
internal fun String?.normalizeMethod(): String? = this?.uppercase()?.takeIf { it in httpMethods }

/**
 * True when the template starts with a root-relative path (`/...` but not `//...`) or with an
 * `http`, `https`, `ws` or `wss` scheme. A template that starts with a hole counts only when
 * the text right after the hole starts with `/`.
 */
internal fun List<UrlPiece>.isAbsoluteUrl(): Boolean {
    val merged = mergeTextPieces()
    val first = merged.firstOrNull() ?: return false
    if (first is UrlPiece.Hole) {
        return (merged.getOrNull(1) as? UrlPiece.Text)?.text?.startsWith('/') ?: false
    }
    val t = (first as UrlPiece.Text).text
    return (t.startsWith('/') && !t.startsWith("//")) ||
        t.startsWith("http://", ignoreCase = true)     ||
        t.startsWith("https://", ignoreCase = true)    ||
        t.startsWith("ws://", ignoreCase = true)       ||
        t.startsWith("wss://", ignoreCase = true)
}

/** A node's named children, leaving out extras such as comments. */
internal fun SyntaxNode.namedChildren(): List<SyntaxNode> = children.filter { it.isNamed && !it.isExtra }

internal fun ParsedSource.hasPlusOperator(node: SyntaxNode): Boolean = node.children.any { !it.isNamed && text(it) == "+" }

internal fun ParsedSource.normalizeWhitespace(node: SyntaxNode): String =
    text(node).trim().split(Regex("\\s+")).joinToString(" ")

internal fun String.parseTemplate(braces: Boolean, args: List<List<UrlPiece>> = emptyList(), namedArgs: Map<String, List<UrlPiece>> = emptyMap()): List<UrlPiece> {
    val s = this
    val pieces = ArrayList<UrlPiece>()
    val text = StringBuilder()
    var nextArg = 0
    var i = 0
    while (i < s.length) {
        val ch = s[i]
        when {
            // Percent style: "%%" is a literal '%', "%(name)s" looks the name up in namedArgs
            // before falling back to the next positional arg, and flags or widths such as "%05d"
            // are skipped up to the conversion letter.
            !braces && ch == '%' && i + 1 < s.length -> {
                if (s[i + 1] == '%') { text.append('%'); i += 2; continue }
                var j = i + 1
                var argName: String? = null
                if (s[j] == '(') {
                    val close = s.indexOf(')', j + 1)
                    if (close > j) { argName = s.substring(j + 1, close); j = close + 1 }
                }
                while (j < s.length && !s[j].isLetter()) j++
                pieces.add(UrlPiece.Text(text.toString()))
                text.clear()
                
                val piecesFromParam = if (argName != null) {
                    namedArgs[argName] ?: args.getOrNull(nextArg++)
                } else {
                    args.getOrNull(nextArg++)
                }
                
                if (piecesFromParam != null) pieces.addAll(piecesFromParam)
                else pieces.add(UrlPiece.Hole(argName ?: s.substring(i, minOf(j + 1, s.length))))
                // Steps past the conversion letter; if no letter was found, j is already at the
                // end and the loop stops.
                i = j + 1
            }
            braces && ch == '{' -> {
                if (i + 1 < s.length && s[i + 1] == '{') { text.append('{'); i += 2; continue }
                val end = s.indexOf('}', i)
                if (end <= i) { text.append(ch); i++; continue }
                pieces.add(UrlPiece.Text(text.toString()))
                text.clear()
                // "{name:fmt}" and "{name!r}" both reduce to "name".
                val name = s.substring(i + 1, end).substringBefore(':').substringBefore('!').trim()
                val pieceFromParam = when {
                    name.isEmpty()        -> args.getOrNull(nextArg++)
                    // A numeric name indexes args directly and does not advance the counter used
                    // by "{}".
                    name.toIntOrNull() != null -> args.getOrNull(name.toInt())
                    else           -> namedArgs[name]
                }
                if (pieceFromParam != null) pieces.addAll(pieceFromParam) else pieces.add(UrlPiece.Hole(name.ifEmpty { s.substring(i, end + 1) }))
                i = end + 1
            }
            else -> { text.append(ch); i++ }
        }
    }
    pieces.add(UrlPiece.Text(text.toString()))
    return pieces.mergeTextPieces()
}

internal fun List<Pair<String, SyntaxNode>>.resolveValues(resolveExpression: (SyntaxNode, Map<String, String>) -> List<UrlPiece>): Map<String, String> {
    // A name defined more than once is dropped entirely rather than resolved to either value.
    val duplicates = groupBy { it.first }.filterValues { it.size > 1 }.keys
    val valid     = filter { it.first !in duplicates }
    val resolved  = HashMap<String, String>()
    // The second pass lets a constant use another one that appears later in the list.
    repeat(2) {
        for ((constName, expression) in valid) {
            val pieces = resolveExpression(expression, resolved).mergeTextPieces()
            // Only results that reduce to plain text are stored; a value still holding a hole
            // stays unresolved.
            when {
                pieces.isEmpty() -> resolved[constName] = ""
                pieces.singleOrNull() is UrlPiece.Text -> resolved[constName] = (pieces.single() as UrlPiece.Text).text
            }
        }
    }
    return resolved
}

/**
 * True when the named hole exists, the text after it (up to any '?' or '#') contains no '/',
 * and the text right before it does not end in '/', '?', '=' or '&'.
 */
internal fun List<UrlPiece>.isHoleInPathSegment(name: String): Boolean {
    val i = indexOfFirst { it is UrlPiece.Hole && it.what == name }
    if (i < 0) return false
    val after = drop(i + 1).filterIsInstance<UrlPiece.Text>().joinToString("", transform = ::textOf)
        .substringBefore('?').substringBefore('#')
    if ('/' in after) return false
    // With no text before the hole, or empty text, the result is true.
    return (getOrNull(i - 1) as? UrlPiece.Text)?.text?.lastOrNull() !in setOf('/', '?', '=', '&')
}

private fun textOf(text: UrlPiece.Text): CharSequence = text.text
