/*
 * Finds HTTP client calls in Python syntax trees and describes each one as a ClientCall with its
 * method, URL pieces and source span; it also maps names brought in by from-imports. buildCalls
 * first collects top-level `name = value` assignments and resolves them into textByName. That map
 * is then passed down through toUrlPieces, so that identifiers, f-strings, concatenation,
 * `.format` and `%` formatting all turn into Text and Hole pieces. Each call is then classified as
 * a known client call or a plain function call that wraps a URL.
 */
package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece

class PythonCallExtractor : ClientCallFactory {
    override fun language(path: String): String? {
        if (path.endsWith(".py")) return "python"
        return null
    }

    override fun buildCalls(source: ParsedSource): List<ClientCall> {
        // Only direct children of the tree root are scanned, so assignments inside functions or
        // classes never feed textByName; targets such as `a.b = ...` or tuples are dropped at the
        // `identifier` check.
        val entries = source.tree()
            .namedChildren()
            .mapNotNull { statement ->
                val expression = if (statement.type == "expression_statement") {
                    statement.namedChildren().firstOrNull()
                } else {
                    statement
                }
                expression?.takeIf { it.type == "assignment" }
            }
            .mapNotNull { assignment ->
                val left = assignment.child("left")?.takeIf { it.type == "identifier" } ?: return@mapNotNull null
                val text = source.textOf(left) ?: return@mapNotNull null
                val right = assignment.child("right") ?: return@mapNotNull null
                text to right
            }

        // The lambda turns each right-hand side into URL pieces using the names already resolved,
        // so a constant built from another constant can resolve through it.
        val textByName = entries.resolveValues { node, resolved ->
            node.toUrlPieces(source, resolved)
        }

        return source.tree().walk()
            .filter { it.isCallNode() }
            .mapNotNull { node ->
                val func = node.child("function") ?: return@mapNotNull null
                // For `client.get(...)` the method name is the attribute part; calls on any other
                // callee shape, such as subscripts, are skipped.
                val funcName = when (func.type) {
                    // python func
                    "identifier" -> source.textOf(func)
                    // client.method
                    "attribute" -> func.child("attribute")?.let { source.textOf(it) }
                    else -> null
                } ?: return@mapNotNull null
                val callArgs = node.child("arguments")?.namedChildren() ?: return@mapNotNull null
                // Keyword and splat arguments are excluded, so positional indices below count only
                // real positional arguments.
                val args = callArgs.filter { it.isPlainArgument() }
                val receiverName = func.child("object")?.let { source.textOf(it) }
                // With no dot, substringAfterLast returns the whole name; `self.http_client` gives
                // `http_client`, which contains "client" and so counts as a client receiver.
                val receiverTail = receiverName?.substringAfterLast('.')?.lowercase()
                val isClientCall = receiverName in CLIENT_MODULE_NAMES
                        || receiverTail?.let { it.contains("client") || it.contains("session") } == true
                // A client receiver alone is not enough: the function name must also normalize to
                // a method or be the generic `request`.
                val isClientMethod = isClientCall && (funcName.normalizeMethod() != null || funcName == "request")
                // For `request`, the method comes from the first positional argument or `method=`
                // keyword, and only when it reduces to a single Text piece; a variable that cannot
                // be resolved leaves the method null.
                val method = when {
                    isClientMethod && funcName == "request" ->
                        (args.firstOrNull() ?: callArgs.findKeywordValue(source, "method"))
                            ?.let {
                                (it.toUrlPieces(source, textByName).mergeTextPieces().singleOrNull() as? UrlPiece.Text)
                                    ?.text
                                    .normalizeMethod()
                            }

                    else -> funcName.normalizeMethod()
                }
                // requests.request(method, url, ...) takes the URL as its second positional argument
                val urlNode = (if (isClientMethod && funcName == "request") args.getOrNull(1) else args.firstOrNull())
                    ?: callArgs.findKeywordValue(source, "url")
                    ?: return@mapNotNull null
                val urlPieces = urlNode.toUrlPieces(source, textByName)
                val parameter = node.matchFunctionParameter(source, urlPieces)
                // Calls that are not client methods are kept only if their URL is absolute or
                // flows from the enclosing function's parameter, which is how wrapper functions
                // are detected.
                if (!isClientMethod && !urlPieces.isAbsoluteUrl() && parameter == null) return@mapNotNull null
                ClientCall(
                    line = node.startLine(),
                    endLine = node.endLine(),
                    via = if (isClientMethod) receiverName!!.substringAfterLast('.') else funcName,
                    method = method,
                    url = urlPieces,
                    known = isClientMethod,
                    code = source.normalizeWhitespace(node),
                    wraps = parameter?.first,
                    parameter = parameter?.second,
                )
            }.toList()
    }

    /**
     * For `from pkg.mod import a, b as c` this yields a→pkg.mod and c→pkg.mod; with duplicate
     * names, toMap keeps the later entry.
     */
    override fun buildImports(source: ParsedSource): Map<String, String> =
        source.tree().walk().filter { it.isImportFromStatement() }.flatMap { importPairs(source, it) }.toMap()

    /**
     * Same example gives only c→b; plain imported names produce no alias entry.
     */
    override fun buildAliases(source: ParsedSource): Map<String, String> =
        source.tree().walk().filter { it.isImportFromStatement() }.flatMap { aliasPairs(source, it) }.toMap()

    /**
     * Matches a `name=value` argument by its keyword text and returns the value node, or null when
     * absent.
     */
    private fun List<SyntaxNode>.findKeywordValue(source: ParsedSource, name: String): SyntaxNode? {
        return this.find { it.type == "keyword_argument" && it.child("name")?.let(source::textOf) == name }?.child("value")
    }

    private fun SyntaxNode.matchFunctionParameter(source: ParsedSource, pieces: List<UrlPiece>): Pair<String, String>? {
        // The nearest function_definition enclosing this node is examined. Without one, no
        // parameter is matched.
        val function = this.ancestors().firstOrNull { it.type == "function_definition" } ?: return null
        val params = function.child("parameters")?.namedChildren() ?: return null
        // Parameters that are not plain identifiers, such as typed or default parameters, take
        // their first identifier child; when there is none they map to an empty string, which the
        // next filter skips.
        val paramNames = params.map { node ->
            if (node.type != "identifier") {
                // typed parameter
                // node: typed_parameter
                // parameter: identifier
                node.childList.firstOrNull { it.type == "identifier" }?.let { source.textOf(it) } ?: ""
            } else source.textOf(node)
        }
        // Only the first parameter other than self/cls is tried; in `def fetch(self, user_id,
        // page)` only user_id can match, giving ("fetch", "user_id") if it sits in a path hole.
        val param = paramNames.firstOrNull { it != "self" && it != "cls" && it.isNotEmpty() } ?: return null
        if (!pieces.isHoleInPathSegment(param)) return null
        val functionName = source.textOf(function.child("name") ?: return null) ?: return null
        return functionName to param
    }

    /**
     * Anything that cannot be evaluated becomes a Hole holding its source text, so the result
     * always covers the whole expression instead of failing.
     */
    private fun SyntaxNode.toUrlPieces(source: ParsedSource, resolved: Map<String, String>): List<UrlPiece> {
        return when (this.type) {
            "string" -> namedChildren().flatMap { node ->
                when (node.type) {
                    "string_content" -> listOf(UrlPiece.Text(source.textOf(node)))
                    "escape_sequence" -> listOf(UrlPiece.Text(source.textOf(node).drop(1)))
                    "interpolation" -> node.child("expression")?.toUrlPieces(source, resolved)
                        ?: listOf(UrlPiece.Hole(source.textOf(node)))

                    else -> emptyList()
                }
            }

            "concatenated_string" -> namedChildren().flatMap { it.toUrlPieces(source, resolved) }

            "parenthesized_expression" -> namedChildren().firstOrNull()?.toUrlPieces(source, resolved) ?: emptyList()

            "identifier" -> {
                // A known top-level constant becomes literal text; any other name stays a Hole
                // carrying the name, which matchFunctionParameter later compares with parameter
                // names.
                val resolvedValue = resolved[source.textOf(this)]
                if (resolvedValue != null) listOf(UrlPiece.Text(resolvedValue)) else listOf(UrlPiece.Hole(source.textOf(this)))
            }

            // Only 'format'
            "call" -> {
                val func = this.child("function")
                val method = func?.takeIf { it.type == "attribute" }?.child("attribute")?.let(source::textOf)
                val receiver = func?.child("object")?.toUrlPieces(source, resolved)
                    ?.let { (it.mergeTextPieces().singleOrNull() as? UrlPiece.Text)?.text }
                val args = this.child("arguments")?.namedChildren().orEmpty()
                val positional = args.filter { it.isPlainArgument() }.map { it.toUrlPieces(source, resolved) }
                val keywords = args.filter { it.type == "keyword_argument" }.mapNotNull { arg ->
                    val key = arg.child("name")?.let(source::textOf) ?: return@mapNotNull null
                    val value = arg.child("value") ?: return@mapNotNull null
                    key to value.toUrlPieces(source, resolved)
                }.toMap()
                when {
                    method == "format" && receiver != null ->
                        receiver.parseTemplate(braces = true, args = positional, namedArgs = keywords)
                    else -> listOf(UrlPiece.Hole(source.textOf(this)))
                }
            }

            // Only '%' and '+'
            "binary_operator" -> when {
                // Each operand of `+` is converted and the pieces are concatenated in order.
                source.hasPlusOperator(this) -> this.namedChildren().flatMap { it.toUrlPieces(source, resolved) }
                // Extra nodes such as comments are skipped so that only the operator token itself
                // is compared with "%".
                this.childList.any { !it.isExtra && source.textOf(it) == "%" } -> {
                    val receiver = this.child("left")?.toUrlPieces(source, resolved)
                        ?.let { (it.mergeTextPieces().singleOrNull() as? UrlPiece.Text)?.text }
                    val right = this.child("right")
                    // `"/u/%s/%s" % (a, b)` supplies one argument list per tuple element; a
                    // non-tuple right side is a single argument.
                    val args = when {
                        right == null -> emptyList<List<UrlPiece>>()
                        right.type == "tuple" -> right.namedChildren().map { it.toUrlPieces(source, resolved) }
                        else -> listOf(right.toUrlPieces(source, resolved))
                    }
                    if (receiver != null) {
                        receiver.parseTemplate(braces = false, args = args)
                    } else listOf(UrlPiece.Hole(source.textOf(this)))
                }

                else -> listOf(UrlPiece.Hole(source.textOf(this)))
            }

            else -> {
                // Names of attributes, subscripts and other expressions become opaque holes.
                listOf(UrlPiece.Hole(source.textOf(this)))
            }
        }
    }

    /**
     * Named children that are keyword arguments or `**`/`*` splats are not counted as positional.
     */
    private fun SyntaxNode.isPlainArgument(): Boolean {
        return this.type != "keyword_argument" && this.type != "dictionary_splat" && this.type != "list_splat"
    }

    private fun SyntaxNode.isCallNode(): Boolean {
        return this.type == "call"
    }

    private fun SyntaxNode.isImportFromStatement(): Boolean {
        return this.type == "import_from_statement"
    }

    private fun SyntaxNode.isAliasedImport(): Boolean {
        return this.type == "aliased_import"
    }

    /**
     * A statement with no module_name yields nothing; dotted names and aliases both map to the
     * module they came from.
     */
    private fun importPairs(source: ParsedSource, node: SyntaxNode): Sequence<Pair<String, String>> {
        val moduleName = node.child("module_name")?.let(source::textOf) ?: return emptySequence()
        return node.fields("name").asSequence().mapNotNull { child ->
            when (child.type) {
                "dotted_name" -> source.textOf(child) to moduleName
                "aliased_import" -> child.child("alias")?.let(source::textOf)?.let { it to moduleName }
                else -> null
            }
        }
    }

    private fun aliasPairs(source: ParsedSource, node: SyntaxNode): Sequence<Pair<String, String>> {
        return node.fields("name").asSequence().filter { it.isAliasedImport() }.mapNotNull { child ->
            val alias = child.child("alias")?.let(source::textOf) ?: return@mapNotNull null
            val name = child.child("name")?.let(source::textOf) ?: return@mapNotNull null
            alias to name
        }
    }

    companion object {
        /**
         * Receivers named exactly like these modules count as clients even though they don't
         * contain "client" or "session".
         */
        private val CLIENT_MODULE_NAMES = setOf("requests", "httpx")
    }
}
