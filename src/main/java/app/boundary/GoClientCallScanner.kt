/*
 * Scans a parsed Go syntax tree for calls whose URL argument can be turned into text and
 * placeholder pieces, and reports them as ClientCall records. buildCalls first collects top-level
 * constants with a single value expression and resolves them through extractPieces. It then walks
 * every call expression and hands each one, with the resolved constants, to buildCall.
 * extractPieces follows string literals, constants, plus concatenation and fmt.Sprintf templates,
 * and turns anything else into a Hole. buildCall keeps a call only when it is a net/http call, has
 * an absolute URL, or builds its URL from the enclosing function's first parameter.
 */
package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece

/** Extracts HTTP client calls from a Go source file. */
class GoClientCallScanner : ClientCallFactory {

    override fun buildCalls(source: ParsedSource): List<ClientCall> {
        // Constants must be resolved before calls are scanned, because extractPieces replaces an
        // identifier with text only when it finds that identifier in this map.
        val constants = source.tree().nodes()
            .filter { isTopLevelConst(it) }
            .mapNotNull { parseConstSpec(source, it) }
            .toList()
            .resolveValues { expr, values ->
                extractPieces(source, expr, values)
            }
        return source.tree().nodes()
            .filter { isCallExpression(it) }
            .mapNotNull { buildCall(source, it, constants) }
            .toList()
    }

    /**
     * Go calls carry no extracted imports.
     */
    override fun buildImports(source: ParsedSource): Map<String, String> = emptyMap()

    /**
     * The language is decided by suffix alone: main.go gives "go" and main.go.txt gives null.
     */
    override fun language(path: String): String? =
        "go".takeIf { path.endsWith(".go") }

    /**
     * Recursively turns an expression into URL pieces: text that can be evaluated becomes Text,
     * and anything else becomes a Hole holding the raw source text of that expression.
     */
    private fun extractPieces(
        sourceFile: ParsedSource,
        expr: SyntaxNode,
        consts: Map<String, String>,
    ): List<UrlPiece> = when (expr.kind()) {
        "interpreted_string_literal" -> listOf(
            UrlPiece.Text(expr.namedChildren()
                .joinToString("") { textOfLiteralPart(sourceFile, it) })
        )
        "raw_string_literal" -> listOf(UrlPiece.Text(sourceFile.text(expr).trim('`')))
        "identifier" -> consts[sourceFile.text(expr)]
            ?.let { listOf(UrlPiece.Text(it)) }
            ?: listOf(UrlPiece.Hole(sourceFile.text(expr)))
        "binary_expression" ->
            if (sourceFile.hasPlusOperator(expr)) {
                expr.namedChildren().flatMap { extractPieces(sourceFile, it, consts) }
            } else {
                // Any operator other than plus makes the whole expression a single Hole.
                listOf(UrlPiece.Hole(sourceFile.text(expr)))
            }
        "call_expression" -> {
            val function = expr.field("function")?.let { sourceFile.text(it) }
            val arguments = expr.field("arguments")?.namedChildren().orEmpty()
            val template = arguments.firstOrNull()?.let {
                // A template exists only when the first argument merges into exactly one Text
                // piece; a format string that contains a Hole leaves it null.
                extractPieces(sourceFile, it, consts).mergeTextPieces().singleOrNull().let { p ->
                    (p as? UrlPiece.Text)?.text
                }
            }
            // Only fmt.Sprintf is expanded, and the pieces of each remaining argument are passed
            // on as template arguments.
            if (function == "fmt.Sprintf" && template != null) {
                template.parseTemplate(
                    braces = false,
                    args = arguments.drop(1).map { extractPieces(sourceFile, it, consts) },
                )
            } else {
                listOf(UrlPiece.Hole(sourceFile.text(expr)))
            }
        }
        "parenthesized_expression" ->
            expr.namedChildren().firstOrNull()?.let { extractPieces(sourceFile, it, consts) }
                ?: emptyList()
        else -> listOf(UrlPiece.Hole(sourceFile.text(expr)))
    }

    private fun buildCall(sourceFile: ParsedSource, node: SyntaxNode, consts: Map<String, String>): ClientCall? {
        val function = node.field("function") ?: return null
        // Both Get(...) and http.Get(...) yield the name Get, because a selector contributes only
        // its field.
        val functionName = when (function.kind()) {
            "identifier" -> sourceFile.text(function)
            "selector_expression" -> function.field("field")?.let { sourceFile.text(it) }
            else -> null
        } ?: return null
        val receiver = function.field("operand")?.let { sourceFile.text(it) }
        val arguments = node.field("arguments")?.namedChildren() ?: return null
        // The last dotted segment of the receiver is compared case-insensitively, so s.httpClient
        // gives httpclient, which contains client.
        val isHttp = receiver == "http" ||
            receiver?.substringAfterLast('.')?.lowercase()?.contains("client") == true
        val isHttpCall = isHttp && functionName in httpMethods
        // The request constructors take the method (and a context) before the URL.
        val urlIndex = if (isHttpCall) when (functionName) {
            "NewRequest" -> 1
            "NewRequestWithContext" -> 2
            else -> 0
        } else 0
        // Calls with too few arguments to reach the URL position are skipped.
        val urlArg = arguments.getOrNull(urlIndex) ?: return null
        val pieces = extractPieces(sourceFile, urlArg, consts)
        val handler = findHandlerParam(sourceFile, node, pieces)
        // Unknown calls survive only through an absolute URL or a URL that depends on the handler
        // parameter.
        if (!isHttpCall && !pieces.isAbsoluteUrl() && handler == null) return null
        val methodName = when {
            isHttpCall && functionName.startsWith("NewRequest") ->
                arguments.getOrNull(urlIndex - 1)?.let { methodArg ->
                    if (methodArg.kind() == "selector_expression") {
                        // A selector such as http.MethodPost yields Post before it is normalized.
                        sourceFile.text(methodArg).substringAfter("Method").normalizeMethod()
                    } else {
                        extractPieces(sourceFile, methodArg, consts)
                            .mergeTextPieces().singleOrNull().let { (it as? UrlPiece.Text)?.text }
                            .normalizeMethod()
                    }
                }
            // Get, Head, Post and PostForm map straight to their verb. The null entries for the
            // NewRequest functions are never reached here, because the branch above catches them.
            isHttpCall -> httpMethods[functionName]
            else -> functionName.normalizeMethod()
        }
        return ClientCall(
            line = node.startLine(),
            endLine = node.endLine(),
            via = if (isHttpCall) "net/http" else functionName,
            method = methodName,
            url = pieces,
            known = isHttpCall,
            code = sourceFile.normalizeWhitespace(node),
            wraps = handler?.first,
            parameter = handler?.second,
        )
    }

    /** Name of the enclosing function and of its first parameter, when the URL uses that parameter. */
    private fun findHandlerParam(sourceFile: ParsedSource, node: SyntaxNode, pieces: List<UrlPiece>): Pair<String, String>? {
        val declaration = node.ancestors().firstOrNull {
            it.kind() == "function_declaration" || it.kind() == "method_declaration"
        } ?: return null
        // Only the first declared parameter is considered; later parameters are ignored.
        val parameter = declaration.field("parameters")?.namedChildren()
            ?.firstOrNull { it.kind() == "parameter_declaration" } ?: return null
        val paramName = sourceFile.text(parameter.field("name") ?: return null)
        // Returns null unless isHoleInPathSegment reports a Hole for this parameter in the URL's
        // pieces.
        if (!pieces.isHoleInPathSegment(paramName)) return null
        return sourceFile.text(declaration.field("name") ?: return null) to paramName
    }

    companion object {
        /**
         * Keys are the function names treated as net/http calls; a null value means the verb is
         * read from an argument.
         */
        private val httpMethods = mapOf(
            "Get" to "GET",
            "Head" to "HEAD",
            "Post" to "POST",
            "PostForm" to "POST",
            "NewRequest" to null,
            "NewRequestWithContext" to null,
        )

        /**
         * Keeps const_spec nodes that have no function or method declaration among their ancestors.
         */
        private fun isTopLevelConst(node: SyntaxNode): Boolean =
            node.kind() == "const_spec" && node.ancestors().none {
                it.kind() == "method_declaration" || it.kind() == "function_declaration"
            }

        private fun parseConstSpec(sourceFile: ParsedSource, node: SyntaxNode): Pair<String, SyntaxNode>? {
            val name = sourceFile.text(node.field("name") ?: return null)
            // singleOrNull drops specs with zero or several value expressions.
            val value = node.field("value")?.namedChildren()?.singleOrNull() ?: return null
            return name to value
        }

        private fun isCallExpression(node: SyntaxNode): Boolean = node.kind() == "call_expression"

        /**
         * Only the backslash of an escape is removed, so \" becomes " but \n becomes the letter n.
         */
        private fun textOfLiteralPart(sourceFile: ParsedSource, node: SyntaxNode): CharSequence =
            if (node.kind() == "escape_sequence") sourceFile.text(node).drop(1) else sourceFile.text(node)
    }
}
