package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece
import java.util.Locale

/**
 * Kotlin (Ktor client + OkHttp + Retrofit) impl of [ClientCallFactory].
 *
 * `val` properties declared outside function bodies are resolved when they appear in URLs.
 */
class KotlinHttpCallScanner : ClientCallFactory {
    /**
     * The language is chosen by file extension alone, covering scripts as well as sources.
     */
    override fun language(path: String): String? =
        if (path.endsWith(".kt") || path.endsWith(".kts")) "kotlin" else null

    override fun buildCalls(source: ParsedSource): List<ClientCall> {
        // `values` maps each resolvable property name to its text, so later URLs can reference it.
        val values =
            source.tree
                .allNodes()
                .filter { it.isPropertyOutsideFunction }
                .filter { it.isValBinding(source) }
                .mapNotNull { it.propertyNameAndValue(source) }
                .toList()
                .resolveValues { node, v -> node.toUrlPieces(source, v) }

        return source.tree
            .allNodes()
            .mapNotNull { node ->
                when (node.type()) {
                    "call_expression" -> node.parseCallExpression(source, values)
                    "annotation" -> node.parseAnnotationCall(source, values)
                    else -> null
                }
            }.toList()
    }

    override fun buildImports(source: ParsedSource): Map<String, String> =
        // Maps each import's alias, or else the last segment of its name, to the full imported name.
        source.tree
            .allNodes()
            .filter { it.isImportHeader }
            .mapNotNull { it.importShortNameEntry(source) }
            .toMap()

    override fun buildAliases(source: ParsedSource): Map<String, String> =
        // import_aliases
        source.tree
            .allNodes()
            .filter { it.isImportNode }
            .mapNotNull { it.importAliasEntry(source) }
            .toMap()

    private fun SyntaxNode.parseCallExpression(
        source: ParsedSource,
        values: Map<String, String>,
    ): ClientCall? {
        val callee = children().firstOrNull { it.isNamed && it.type() != "call_suffix" } ?: return null
        val suffix = findChild("call_suffix") ?: return null
        val valueArgs =
            suffix.findChild("value_arguments") ?: return null
        val argNodes = valueArgs.namedChildren().filter { it.type() == "value_argument" }
        val calleeName =
            when (callee.type()) {
                "simple_identifier" ->
                    source.text(callee)
                "navigation_expression" ->
                    callee
                        .findChild("navigation_suffix")
                        ?.findChild("simple_identifier")
                        ?.let { source.text(it) }
                else -> null
            } ?: return null
        val calleeQualifier =
            if (callee.type() == "navigation_expression") {
                // The qualifier is the receiver text, e.g. `Request.Builder()` for
                // `Request.Builder().url(u)`, which passes the "Builder" check.
                callee.namedChildren().firstOrNull()?.let { source.text(it) }
            } else {
                null
            }
        // Takes the last child of the first argument, so a named argument such as `url = "..."`
        // yields its value, not its name.
        val firstArg = argNodes.firstOrNull()?.namedChildren()?.lastOrNull() ?: return null
        val pieces = firstArg.toUrlPieces(source, values)

        val isUrlBuilder =
            calleeName == "url" && calleeQualifier?.contains("Builder") == true
        // Only the last dotted segment of the receiver is checked, lowercased:
        // `this.httpClient.get(...)` gives "httpclient", which contains "client".
        val isKtorClientCall =
            calleeQualifier
                ?.substringAfterLast('.')
                ?.lowercase(Locale.ROOT)
                ?.contains("client") == true &&
                (calleeName.normalizeMethod() != null || calleeName in KTOR_REQUEST_FUNCTION_NAMES)

        val paramBinding = matchParameterBinding(source, pieces)
        // A call is kept only when it is an OkHttp builder `url`, a Ktor client call, has an
        // absolute-looking first argument, or its first argument uses the enclosing function's
        // first parameter in a path segment.
        if (!isUrlBuilder && !isKtorClientCall && !pieces.isAbsoluteUrl() && paramBinding == null) return null

        val method =
            when {
                // A builder's method is first searched in calls chained after `url`, then in calls
                // before it, with GET when neither names one.
                isUrlBuilder ->
                    findMethodInParents(source, values) ?: findMethodInChildren(source, values) ?: "GET"
                else ->
                    calleeName.normalizeMethod()
                        // The grammar puts a trailing lambda in the suffix of an enclosing call.
                        ?: if (calleeName in KTOR_REQUEST_FUNCTION_NAMES) {
                            httpMethodFromLambda(source, parent()?.takeIf { it.type() == "call_expression" }?.findChild("call_suffix") ?: suffix)
                        } else null
            }

        return ClientCall(
            line = startLine(),
            endLine = endLine(),
            via = if (isUrlBuilder) "okhttp" else if (isKtorClientCall) "ktor-client" else calleeName,
            method = method,
            url = pieces,
            known = isUrlBuilder || isKtorClientCall,
            code = source.normalizeWhitespace(this),
            parameter = paramBinding?.second,
            wraps = paramBinding?.first,
        )
    }

    private fun SyntaxNode.parseAnnotationCall(
        source: ParsedSource,
        values: Map<String, String>,
    ): ClientCall? {
        val callee = findChild("constructor_invocation") ?: return null
        val userType = callee.findChild("user_type") ?: return null
        // The package qualifier is stripped, so `retrofit2.http.GET` and `GET` both match.
        val name = source.text(userType).substringAfterLast('.')
        val argNodes =
            callee
                .findChild("value_arguments")
                ?.namedChildren()
                ?.filter { it.type() == "value_argument" }
                .orEmpty()
        // Annotations outside a function declaration are ignored; the reported range ends where
        // the annotated function ends.
        val funcDecl = ancestors().firstOrNull { it.type() == "function_declaration" } ?: return null

        // `@HTTP` takes `method` and `path` by name first, else the first and second positional
        // arguments.
        if (name == "HTTP") {
            val methodNode =
                findArgumentByName(source, argNodes, "method")
                    ?: argNodes.getOrNull(0)?.namedChildren()?.lastOrNull()
                    ?: return null
            val urlNode =
                findArgumentByName(source, argNodes, "path")
                    ?: argNodes.getOrNull(1)?.namedChildren()?.lastOrNull()
                    ?: return null
            // The method must resolve to exactly one text piece; a method built from an unresolved
            // value drops the annotation.
            val method = methodNode.singleTextPiece(source, values).normalizeMethod() ?: return null
            val pieces = urlNode.toUrlPieces(source, values)
            return ClientCall(
                line = startLine(),
                endLine = funcDecl.endLine(),
                via = "retrofit",
                method = method,
                url = pieces,
                known = true,
                code = source.normalizeWhitespace(this),
                relative =
                    (pieces.mergeTextPieces().firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') != true,
            )
        }

        // uppercase HTTP verb annotation
        if (name != name.uppercase(Locale.ROOT)) return null
        // Any all-uppercase annotation is tried; a null method drops it.
        val method = name.normalizeMethod() ?: return null
        val urlNode =
            findArgumentByName(source, argNodes, "value")
                ?: argNodes.firstOrNull()?.namedChildren()?.lastOrNull()
                ?: return null
        val pieces = urlNode.toUrlPieces(source, values)
        return ClientCall(
            line = startLine(),
            endLine = funcDecl.endLine(),
            via = "retrofit",
            method = method,
            url = pieces,
            known = true,
            code = source.normalizeWhitespace(this),
            relative =
                (pieces.mergeTextPieces().firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') != true,
        )
    }

    /** Returns the value node of the argument named [argName], if there is one. */
    private fun findArgumentByName(
        source: ParsedSource,
        argNodes: List<SyntaxNode>,
        argName: String,
    ): SyntaxNode? {
        val arg =
            argNodes.firstOrNull {
                val children = it.namedChildren()
                // A named argument has a name node plus a value node, so at least two children
                // separate it from a positional one.
                children.size >= 2 &&
                    children[0].type() == "simple_identifier" &&
                    source.text(children[0]) == argName
            } ?: return null
        return arg.namedChildren().lastOrNull()
    }

    private fun SyntaxNode.findMethodInParents(
        source: ParsedSource,
        values: Map<String, String>,
    ): String? {
        var current: SyntaxNode? = this
        while (current != null) {
            // Walks outward while this node is the receiver of a called member, e.g.
            // `Builder().url(u).post(b)` reaches `post`.
            val nav = current.parent()?.takeIf { it.type() == "navigation_expression" } ?: break
            val call = nav.parent()?.takeIf { it.type() == "call_expression" } ?: break
            val methodName =
                nav
                    .findChild("navigation_suffix")
                    ?.findChild("simple_identifier")
                    ?.let { source.text(it) }
            methodName.normalizeMethod()?.let { return it }
            // `method("POST", body)` names the verb in its first argument instead of its callee.
            if (methodName == "method") {
                val firstArg = call.firstValueArgumentValue()
                if (firstArg != null) {
                    firstArg.singleTextPiece(source, values).normalizeMethod()?.let { return it }
                }
            }
            current = call
        }
        return null
    }

    private fun SyntaxNode.findMethodInChildren(
        source: ParsedSource,
        values: Map<String, String>,
    ): String? {
        // Starts at the receiver of the navigation, e.g. `Request.Builder().get()` in
        // `Request.Builder().get().url(x)`.
        var current: SyntaxNode? =
            children().firstOrNull { it.type() == "navigation_expression" }?.namedChildren()?.firstOrNull()
        // Stops at the first receiver that is not a call, such as `Request.Builder`.
        while (current != null && current.type() == "call_expression") {
            val nav =
                current.children().firstOrNull { it.type() == "navigation_expression" } ?: break
            val methodName =
                nav
                    .findChild("navigation_suffix")
                    ?.findChild("simple_identifier")
                    ?.let { source.text(it) }
            methodName.normalizeMethod()?.let { return it }
            if (methodName == "method") {
                val firstArg = current.firstValueArgumentValue()
                if (firstArg != null) {
                    firstArg.singleTextPiece(source, values).normalizeMethod()?.let { return it }
                }
            }
            // Moves one step further toward the start of the chain.
            current = nav.namedChildren().firstOrNull()
        }
        return null
    }

    private fun httpMethodFromLambda(
        source: ParsedSource,
        callSuffix: SyntaxNode,
    ): String? {
        val lambda =
            callSuffix.findChild("annotated_lambda") ?: return null
        val prop =
            lambda
                .descendants()
                .firstOrNull {
                    it.type() == "navigation_expression" &&
                        source.text(it).startsWith("HttpMethod.")
                } ?: return null
        return source.text(prop).substringAfter("HttpMethod.").normalizeMethod()
    }

    private fun SyntaxNode.firstValueArgumentValue(): SyntaxNode? {
        val valueArgs =
            findChild("call_suffix")
                ?.findChild("value_arguments")
                ?: return null
        return valueArgs.namedChildren().firstOrNull { it.type() == "value_argument" }
            ?.namedChildren()?.lastOrNull()
    }

    private fun SyntaxNode.singleTextPiece(
        source: ParsedSource,
        values: Map<String, String>,
    ): String? =
        (toUrlPieces(source, values).mergeTextPieces().singleOrNull() as? UrlPiece.Text)?.text

    private fun SyntaxNode.matchParameterBinding(
        source: ParsedSource,
        pieces: List<UrlPiece>,
    ): Pair<String, String>? {
        val funcDecl =
            ancestors().firstOrNull { it.type() == "function_declaration" } ?: return null
        // Only the first parameter of the enclosing function is considered.
        val param =
            funcDecl
                .findChild("function_value_parameters")
                ?.findChild("parameter")
                ?.findChild("simple_identifier") ?: return null
        val paramName = source.text(param)
        if (!pieces.isHoleInPathSegment(paramName)) return null
        val funcName = funcDecl.findChild("simple_identifier")?.let { source.text(it) } ?: return null
        return funcName to paramName
    }

    /** Splits a URL expression into literal text pieces and unresolved holes. */
    private fun SyntaxNode.toUrlPieces(
        source: ParsedSource,
        values: Map<String, String>,
    ): List<UrlPiece> {
        // String literals fall through to the loop below; every other type returns here.
        when (type()) {
            "line_string_literal", "string_literal", "multi_line_string_literal" -> Unit
            "additive_expression" -> {
                // Operands are split only when `hasPlusOperator` accepts the expression; otherwise
                // the whole sum becomes a single hole.
                return if (source.hasPlusOperator(this)) {
                    namedChildren().flatMap { it.toUrlPieces(source, values) }
                } else {
                    listOf(UrlPiece.Hole(source.text(this)))
                }
            }
            "simple_identifier" -> {
                // Names are resolved against top-level and member `val`s; unknown names become
                // holes holding their own text.
                val constant = values[source.text(this)]
                return if (constant != null) listOf(UrlPiece.Text(constant)) else listOf(UrlPiece.Hole(source.text(this)))
            }
            "parenthesized_expression" -> {
                // Empty parentheses contribute no pieces.
                val inner = namedChildren().firstOrNull() ?: return emptyList()
                return inner.toUrlPieces(source, values)
            }
            else -> return listOf(UrlPiece.Hole(source.text(this)))
        }

        val result = mutableListOf<UrlPiece>()
        namedChildren().forEach { child ->
            when (child.type()) {
                "escape_sequence", "character_escape_seq" ->
                    result += UrlPiece.Text(source.text(child).drop(1))
                "multi_line_str_text", "string_content" ->
                    result += UrlPiece.Text(source.text(child))
                "interpolated_expression" ->
                    result +=
                        child
                            .namedChildren()
                            .singleOrNull()
                            ?.toUrlPieces(source, values) ?: listOf(UrlPiece.Hole(source.text(child)))
                "interpolated_identifier" -> {
                    val constant = values[source.text(child)]
                    result += if (constant != null) UrlPiece.Text(constant) else UrlPiece.Hole(source.text(child))
                }
                else -> Unit
            }
        }
        return result
    }

    /**
     * Properties inside any function body are local and never resolved.
     */
    private val SyntaxNode.isPropertyOutsideFunction: Boolean
        get() = type() == "property_declaration" && ancestors().none { it.type() == "function_body" }

    private fun SyntaxNode.isValBinding(source: ParsedSource): Boolean =
        findChild("binding_pattern_kind")?.let { source.text(it) } == "val"

    private fun SyntaxNode.propertyNameAndValue(source: ParsedSource): Pair<String, SyntaxNode>? {
        val varDecl = findChild("variable_declaration") ?: return null
        val identifierNode =
            varDecl.findChild("simple_identifier") ?: return null
        val identifier = source.text(identifierNode)
        val value =
            namedChildren().lastOrNull()?.takeIf { it.type() in VALUE_EXPRESSION_TYPES } ?: return null
        return identifier to value
    }

    private val SyntaxNode.isImportHeader: Boolean
        get() = type() == "import_header"

    private val SyntaxNode.isImportNode: Boolean
        get() = type() == "import_header"

    private fun SyntaxNode.importShortNameEntry(source: ParsedSource): Pair<String, String>? {
        val identifier = findChild("identifier") ?: return null
        val full = source.text(identifier)
        val alias =
            findChild("import_alias")
                ?.findChild("type_identifier")
                ?.let { source.text(it) }
        // `import io.ktor.client.HttpClient` gives "HttpClient" to the full name; an alias
        // replaces the short name.
        val short = alias ?: full.substringAfterLast('.')
        return short to full
    }

    private fun SyntaxNode.importAliasEntry(source: ParsedSource): Pair<String, String>? {
        val identifier = findChild("identifier") ?: return null
        val full = source.text(identifier)
        val alias =
            findChild("import_alias")
                ?.findChild("type_identifier")
                ?.let { source.text(it) } ?: return null
        // Imports without an alias are skipped; `import a.b.Foo as Bar` gives "Bar" to "Foo".
        return alias to full.substringAfterLast('.')
    }

    companion object {
        private val KTOR_REQUEST_FUNCTION_NAMES = setOf("request", "prepareRequest")
        private val VALUE_EXPRESSION_TYPES =
            setOf(
                "string_literal",
                "multi_line_string_literal",
                "line_string_literal",
                "additive_expression",
                "simple_identifier",
                "parenthesized_expression",
            )
    }
}
