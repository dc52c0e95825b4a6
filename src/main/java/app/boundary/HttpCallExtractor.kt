package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece

/**
 * Extracts the HTTP client calls a JavaScript or TypeScript file makes, by walking
 * its syntax tree.
 */
class HttpCallExtractor : ClientCallFactory {
    /**
     * constants maps names to plain text. functions maps names to their parameters, each with an
     * optional default, and the returned expression. pieces maps names to relative paths that keep
     * holes.
     */
    private class ExtractionContext(
        val constants: Map<String, String>,
        val functions: Map<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>>,
        val pieces: Map<String, List<UrlPiece>> = emptyMap(),
    )

    /**
     * The extension is lowercased first, so App.TSX maps to tsx, and null means the file is not
     * handled. A name without a dot is compared whole.
     */
    override fun language(path: String): String? = when (path.substringAfterLast('.').lowercase()) {
        "ts", "cts", "mts" -> "typescript"
        "tsx" -> "tsx"
        "js", "cjs", "jsx", "mjs" -> "javascript"
        else -> null
    }

    override fun buildCalls(source: ParsedSource): List<ClientCall> {
        val candidates = source
            .rootNode()
            .descendants()
            .filter { it.isConstDeclarator(source) }
            .filter { it.hasNoNestedFunction() }
            .mapNotNull { it.nameValuePair(source) }
            .toList()
        // Collected before the constants, so constant values can expand calls to these helpers.
        val functions = collectFunctions(source)
        val constants = candidates.resolveValues { node, resolved ->
            node.toUrlPieces(source, ExtractionContext(resolved, functions))
        }
        // A name declared more than once, as in two scopes, is ambiguous and never becomes a path.
        val counts = candidates.groupingBy { it.first }.eachCount()
        val singleNames = counts.filterValues { it == 1 }.keys
        // This map is filled while the loop runs and is shared by reference with each context
        // built below. A candidate can therefore use the path of an earlier candidate in tree
        // order, but not of a later one.
        val pieces = HashMap<String, List<UrlPiece>>()
        for ((name, node) in candidates) {
            // Names that resolved to plain text are already constants. Paths are only for values
            // that keep a hole.
            if (name in singleNames && name !in constants) {
                val p = node.toUrlPieces(
                    source,
                    ExtractionContext(constants, functions, pieces),
                ).mergeTextPieces()
                // Only values starting with a slash, such as "/users/" followed by a hole, are
                // kept as paths. Anything else stays a hole wherever the name is used.
                if ((p.firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') == true) {
                    pieces[name] = p
                }
            }
        }
        val context = ExtractionContext(constants, functions, pieces)
        // Every node is visited, so a function returning a URL and a call inside it each yield
        // their own entry.
        return source
            .rootNode()
            .descendants()
            .mapNotNull { context.extractByType(source, it) }
            .toList()
    }

    /**
     * Maps each local import name to its module. toMap keeps the last pair for a name bound twice.
     */
    override fun buildImports(source: ParsedSource): Map<String, String> = source
        .rootNode()
        .descendants()
        .filter { it.isImportStatement() }
        .flatMap { importPairs(source, it) }
        .toMap()

    /**
     * Only aliased named imports count. For { get as httpGet } the pair is httpGet to get.
     */
    override fun buildAliases(source: ParsedSource): Map<String, String> = source
        .rootNode()
        .descendants()
        .filter { it.isNamedImport() }
        .mapNotNull { it.importAliasPair(source) }
        .toMap()

    private fun ExtractionContext.extractByType(
        source: ParsedSource,
        node: SyntaxNode,
    ): ClientCall? = when (node.type) {
        "call_expression" -> fromCallExpression(source, node)
        "new_expression" -> fromConstructor(source, node)
        "function_declaration", "arrow_function" -> fromReturnedUrl(source, node)
        else -> null
    }

    /**
     * A function whose body returns an absolute URL template built around one of its
     * parameters. The scheme and host part of the template becomes an `origin` hole.
     */
    private fun ExtractionContext.fromReturnedUrl(
        source: ParsedSource,
        fn: SyntaxNode,
    ): ClientCall? {
        val body = fn.field("body") ?: return null
        val returned = if (body.type == "statement_block") {
            // A block body counts only when its single statement is a return. Any other statement,
            // even a declaration, skips the function.
            body.namedChildren().singleOrNull()?.takeIf {
                it.type == "return_statement"
            }?.namedChildren()?.firstOrNull()
        } else {
            body
        }
        if (returned == null || returned.type !in setOf("template_string", "binary_expression")) return null
        val pieces = returned.toUrlPieces(source, this)
        if (pieces.none { it is UrlPiece.Text && it.text.contains("://") }) return null
        val param = returned.resolveUrlParam(source, pieces) ?: return null
        // Everything before the parameter's hole is reduced to its path; the cut is
        // computed on the merged pieces.
        val all = pieces.mergeTextPieces()
        val cut = all.indexOfFirst { it is UrlPiece.Hole && it.what == param.second }
        val head = all.take(cut)
        val scheme = head.indexOfFirst { it is UrlPiece.Text && it.text.contains("://") }
        val kept: List<UrlPiece> = if (scheme < 0) {
            emptyList()
        } else {
            // Only the first text piece holding "://" is used, and its host part is dropped up to
            // the first slash.
            val text = (head[scheme] as UrlPiece.Text).text.substringAfter("://")
            val slash = text.indexOf('/')
            if (slash >= 0) {
                listOf(UrlPiece.Text(text.substring(slash))) + head.drop(scheme + 1)
            } else {
                // The path starts in a later Text piece: walk on until one contains
                // a slash, if there is one.
                val after = head.drop(scheme + 1)
                val from = after.indexOfFirst { it is UrlPiece.Text && it.text.contains('/') }
                if (from >= 0) {
                    val text = (after[from] as UrlPiece.Text).text
                    listOf(UrlPiece.Text(text.substring(text.indexOf('/')))) +
                        after.drop(from + 1)
                } else {
                    // When no slash comes before the parameter, the origin hole alone stands for
                    // the whole head.
                    emptyList()
                }
            }
        }
        val urlPieces = listOf(UrlPiece.Hole("origin")) + kept + all.drop(cut)
        return ClientCall(
            line = fn.startLine(),
            endLine = fn.endLine(),
            via = "url",
            method = null,
            url = urlPieces,
            known = true,
            code = source.normalizeWhitespace(returned),
            wraps = param.first,
            parameter = param.second,
        )
    }

    private fun ExtractionContext.fromCallExpression(
        source: ParsedSource,
        call: SyntaxNode,
    ): ClientCall? {
        val functionNode =
            call.field("function") ?: return null
        val callee =
            (
                if (functionNode.type == "await_expression") {
                    functionNode.namedChildren().firstOrNull()
                } else {
                    functionNode
                }
                ) ?: return null
        val argsNode = call.field("arguments") ?: return null
        val args = argsNode.namedChildren()
        if (argsNode.type != "arguments") return null

        val calleeName =
            when (callee.type) {
                "identifier" -> source.nodeText(callee)
                "member_expression" -> callee.field("property")?.let { source.nodeText(it) } ?: return null
                else -> return null
            }
        val objectText =
            callee
                .takeIf {
                    it.type ==
                        "member_expression"
                }?.field("object")
                ?.let { source.nodeText(it) }
        // Only the last segment of the object counts. For this.http.get the object name is http,
        // and for window.fetch it is window.
        val objectTail = objectText?.substringAfterLast('.')
        val objectName = objectTail ?: calleeName

        // A client reached through a global object, such as window.fetch.
        val isGlobalClient = objectTail in setOf("window", "globalThis", "self") && calleeName in CLIENT_CALLEES
        // For axios.post the callee must normalize to a method, ky.stream counts as a request
        // method, and a bare fetch or superagent call counts with no object at all.
        val isClientCall =
            if (isGlobalClient) {
                true
            } else {
                // A member of a known client library counts when it is a bare call on
                // the library, an HTTP verb or a request method; an unqualified client
                // callee counts on its own.
                (
                objectName in CLIENT_LIBRARIES &&
                    (
                        objectText == null ||
                            calleeName.normalizeMethod() !=
                            null ||
                            calleeName in REQUEST_METHODS
                    )
                ) ||
                    (objectText == null && calleeName in CLIENT_CALLEES)
            }

        val firstArg = args.firstOrNull() ?: return null
        // This is the config-object form, as in axios({ url, method }). It needs a url property,
        // and a baseURL, when present, is prepended.
        if (firstArg.type == "object") {
            if (!isClientCall) return null
            val urlNode =
                firstArg.findProperty(source, "url") ?: return null
            val base =
                firstArg.findProperty(
                    source,
                    "baseURL",
                )?.toUrlPieces(source, this) ?: emptyList()
            val urlPieces = base + urlNode.toUrlPieces(source, this)
            val methodNode = firstArg.findProperty(source, "method")
            return ClientCall(
                line = call.startLine(),
                endLine = call.endLine(),
                via = if (isGlobalClient) calleeName else objectName,
                method = if (methodNode != null) {
                    // A method value that does not reduce to one text reaches normalizeMethod as
                    // null. An absent method means GET with defaultMethod set.
                    methodNode
                        .toUrlPieces(source, this)
                        .singleText()
                        .normalizeMethod()
                } else {
                    "GET"
                },
                url = urlPieces,
                known = isClientCall,
                code = source.normalizeWhitespace(call),
                defaultMethod = methodNode == null,
            )
        }

        val paths = firstArg.toUrlPieces(source, this)
        val param = call.resolveUrlParam(source, paths)
        // A call to something that is not a client is still kept when its URL is absolute, or when
        // its pieces depend on the enclosing function's first parameter.
        if (!isClientCall && !paths.isAbsoluteUrl() && param == null) return null
        val knownMethod = calleeName.normalizeMethod()
        // A method named by the callee, as in axios.post, counts as given. Otherwise the second
        // argument decides.
        val methodPair = knownMethod?.let { it to false } ?: args.getOrNull(1).httpMethodOf(source, this)
        return ClientCall(
            line = call.startLine(),
            endLine = call.endLine(),
            via = when {
                // A global client is reported under its callee, so window.fetch is reported as
                // fetch.
                isGlobalClient -> calleeName
                isClientCall -> objectName
                else -> calleeName
            },
            method = methodPair.first,
            url = paths,
            known = isClientCall,
            code = source.normalizeWhitespace(call),
            wraps = param?.first,
            parameter = param?.second,
            defaultMethod = methodPair.second,
        )
    }

    private fun ExtractionContext.fromConstructor(
        source: ParsedSource,
        node: SyntaxNode,
    ): ClientCall? {
        val ctor = node.field("constructor") ?: return null
        // Matching is on the full constructor text, so only a bare WebSocket or EventSource
        // counts. WebSocket is reported with method WS.
        val name = source.nodeText(ctor)
        val method = when (name) {
            "WebSocket" -> "WS"
            "EventSource" -> "GET"
            else -> return null
        }
        val firstArg =
            node.field("arguments")?.namedChildren()?.firstOrNull() ?: return null
        val pieces = firstArg.toUrlPieces(source, this)
        val param = node.resolveUrlParam(source, pieces)
        return ClientCall(
            line = node.startLine(),
            endLine = node.endLine(),
            via = name,
            method = method,
            url = pieces,
            known = true,
            code = source.normalizeWhitespace(node),
            wraps = param?.first,
            parameter = param?.second,
        )
    }

    private fun SyntaxNode.findProperty(
        source: ParsedSource,
        key: String,
    ): SyntaxNode? = namedChildren().firstOrNull { prop ->
        prop.type == "pair" &&
            prop.field("key")?.let { source.nodeText(it).trim('\'', '"') } == key
    }
        ?.field("value")

    private fun SyntaxNode?.httpMethodOf(
        source: ParsedSource,
        context: ExtractionContext,
    ): Pair<String?, Boolean> = when {
        // With no options argument the method is GET, marked as omitted.
        this == null -> "GET" to true
        type == "object" -> {
            val methodNode = findProperty(source, "method")
            if (methodNode != null) {
                methodNode.toUrlPieces(source, context).singleText().normalizeMethod() to false
            } else {
                // Without a method property, the first spread element that names a
                // method decides; any spread at all means the method is unknown but given.
                val spread = namedChildren()
                    .filter { it.type == "spread_element" }
                    .firstNotNullOfOrNull { s ->
                        s.namedChildren().firstOrNull()?.let { it.httpMethodOf(source, context).first }
                    }
                when {
                    spread != null -> spread to false
                    // For { ...opts } the spread's identifier falls to the last branch of
                    // httpMethodOf, so the result here is null to false.
                    namedChildren().any { it.type == "spread_element" } -> null to false
                    else -> "GET" to true
                }
            }
        }
        type == "call_expression" -> {
            // A helper call: its function or property name is the method, if it names one.
            val name = field("function")?.let {
                // For api.post() the property post is used. For a bare call the whole function
                // text is used.
                source.nodeText(it.field("property") ?: it)
            }
            name.normalizeMethod() to false
        }
        else -> null to false
    }

    /**
     * The URL pieces an expression evaluates to: literal text stays text, and anything
     * that cannot be resolved becomes a hole named by its source text.
     */
    private fun SyntaxNode.toUrlPieces(
        source: ParsedSource,
        context: ExtractionContext,
    ): List<UrlPiece> {
        return when (type) {
        "string" -> {
            listOf(
                UrlPiece.Text(
                    namedChildren().joinToString("") {
                        it.literalText(
                            source,
                        )
                    },
                ),
            )
        }

        "template_string" -> {
            buildList {
                for (child in namedChildren()) {
                    if (child.type ==
                        "template_substitution"
                    ) {
                        // A substitution with exactly one expression expands. Otherwise the
                        // substitution's own text names the hole.
                        child.namedChildren().singleOrNull()?.let {
                            addAll(it.toUrlPieces(source, context))
                        } ?: add(UrlPiece.Hole(child.nodeText(source)))
                    } else {
                        add(UrlPiece.Text(child.literalText(source)))
                    }
                }
            }
        }

        "binary_expression" -> {
            if (source.hasPlusOperator(this)) {
                // A string concatenation: the pieces of every operand, in order.
                namedChildren().flatMap { it.toUrlPieces(source, context) }
            } else {
                // Any operator other than plus makes the whole expression one hole.
                listOf(UrlPiece.Hole(nodeText(source)))
            }
        }

        "ternary_expression" -> {
            val branches =
                listOfNotNull(field("consequence"), field("alternative"))
                    .map { it.toUrlPieces(source, context) }
            // For flag ? "?a=1" : "" both branches are a query or empty, so the expression yields
            // empty text and the path does not become a hole.
            val texts = branches.map { it.singleText() }
            // A condition bound to a constant picks a branch: an empty value picks
            // the alternative, any other the consequence.
            val condition = field("condition")?.takeIf { it.type == "identifier" }?.let {
                context.constants[it.nodeText(source)]
            }
            val preferred = when {
                condition == null || branches.size != 2 -> null
                // The constant is a string, so only the empty string picks the alternative.
                // "false" or "0" still pick the consequence.
                condition.isEmpty() -> 1
                else -> 0
            }
            when {
                preferred != null -> branches[preferred]
                // Branches that are only a query or fragment tail become empty text.
                branches.size ==
                    2 &&
                    branches.all { it.isQueryOrFragment() } -> listOf(UrlPiece.Text(""))
                // Both branches are the same text.
                texts.size == 2 && texts[0] == texts[1] && texts[0] != null ->
                    listOf(UrlPiece.Text(texts[0]!!))

                else -> listOf(UrlPiece.Hole(nodeText(source)))
            }
        }

        "parenthesized_expression", "as_expression", "satisfies_expression",
        "non_null_expression",
        -> {
            // A wrapper with no child yields no pieces at all, not a hole.
            namedChildren().firstOrNull()?.toUrlPieces(source, context) ?: emptyList()
        }

        "identifier" ->
            // A constant becomes its value, a known path its pieces; anything else
            // stays a hole.
            source.nodeText(this).let { name ->
                context.constants[name]?.let { listOf(UrlPiece.Text(it)) }
                    ?: context.pieces[name]
                    ?: listOf(UrlPiece.Hole(name))
            }

        "call_expression" -> {
            // A call to a function of this file expands to the pieces it returns, with
            // each parameter bound to its argument, its default or a hole.
            val name = field("function")?.let { source.nodeText(it) }
            // The lookup uses the callee's full text, so a member call such as api.users(1) is
            // looked up as "api.users".
            val definition = name?.let { context.functions[it] }
            if (definition != null) {
                val (params, body) = definition
                val args = field("arguments")?.namedChildren() ?: emptyList()
                val bindings = LinkedHashMap<String, List<UrlPiece>>()
                // Arguments bind by position and extra arguments are ignored. A missing argument
                // falls back to the default, then to a hole named by the parameter.
                params.forEachIndexed { index, (param, default) ->
                    val arg = args.getOrNull(index) ?: default
                    bindings[param] = arg?.toUrlPieces(source, context)?.mergeTextPieces()
                        ?: listOf(UrlPiece.Hole(param))
                }
                val paramNames = params.mapTo(HashSet()) { it.first }
                // Parameters shadow outer names; those bound to plain text act as constants.
                val nested = ExtractionContext(
                    constants = (context.constants - paramNames) +
                        bindings.mapNotNull { (k, v) -> v.singleText()?.let { k to it } },
                    functions = emptyMap(),
                    pieces = context.pieces - paramNames,
                )
                // The nested context has no functions, so a helper call inside the body is not
                // expanded again and a helper that calls itself cannot recurse. Such calls fall
                // through to the hole forms below.
                val bodyPieces = body.toUrlPieces(source, nested)
                // Holes in the body that carry a parameter's name take that parameter's bound
                // pieces. For userPath = (id) => `/users/${id}` called as userPath(42), the number
                // is not text, so id stays a hole in the body and becomes Hole("42") here. Called
                // with "7", id is a constant and the body already yields the text "7".
                return buildList {
                    for (piece in bodyPieces) {
                        addAll((piece as? UrlPiece.Hole)?.let { bindings[it.what] } ?: listOf(piece))
                    }
                }
            }
            // Another call whose first argument is an absolute URL: a hole named by the
            // callee, followed by that URL.
            val firstArg = field("arguments")?.namedChildren()?.firstOrNull()
            if (firstArg != null) {
                val pieces = firstArg.toUrlPieces(source, context)
                if (pieces.isAbsoluteUrl()) {
                    return listOf(UrlPiece.Hole(field("function")!!.nodeText(source))) + pieces
                }
            }
            listOf(UrlPiece.Hole(nodeText(source)))
        }

        else -> listOf(UrlPiece.Hole(nodeText(source)))
    }
    }

    /**
     * Functions of this file that return a relative URL template, by name, with their
     * parameters and the returned expression.
     */
    private fun collectFunctions(
        source: ParsedSource
    ): Map<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>> = source
        .rootNode()
        .descendants()
        .mapNotNull { arrowFunctionEntry(source, it) }
        .toMap()

    /** Text of a string fragment; an escape sequence loses its leading backslash. */
    private fun SyntaxNode.literalText(source: ParsedSource): String = if (type == "escape_sequence") {
        // So \/ becomes / and \n becomes the letter n, not a newline.
        nodeText(source).drop(1)
    } else {
        nodeText(source)
    }

    private fun SyntaxNode.nodeText(source: ParsedSource): String = source.nodeText(this)

    /** True when the pieces are empty or start with a query string or a fragment. */
    private fun List<UrlPiece>.isQueryOrFragment(): Boolean {
        val merged = mergeTextPieces()
        if (merged.isEmpty()) return true
        val text = (merged.first() as? UrlPiece.Text)?.text ?: return false
        return text.startsWith('?') || text.startsWith('#')
    }

    /**
     * The text a piece list reduces to, when it reduces to one; empty text when there
     * is no piece at all.
     */
    private fun List<UrlPiece>.singleText(): String? {
        val merged = mergeTextPieces()
        if (merged.isEmpty()) return ""
        return (merged.singleOrNull() as? UrlPiece.Text)?.text
    }

    /**
     * The enclosing function whose first parameter is a hole of the URL: the function's
     * name and that parameter's name.
     */
    private fun SyntaxNode.resolveUrlParam(
        source: ParsedSource,
        pieces: List<UrlPiece>,
    ): Pair<String, String>? {
        val fn = ancestors().firstOrNull { it.type in FUNCTION_NODE_TYPES } ?: return null
        val params = fn.field("parameters")?.namedChildren()
        // A typed or defaulted first parameter is unwrapped to its name. An arrow with a bare
        // single parameter has it under parameter instead.
        val param = params?.firstOrNull()?.let {
            it.field("pattern") ?: it.field("left") ?: it
        } ?: fn.field("parameter")
        val paramName = param?.takeIf { it.type == "identifier" }?.nodeText(source) ?: return null
        if (!pieces.isHoleInPathSegment(paramName)) return null
        val name = when (fn.type) {
            "function_expression", "arrow_function", "function" ->
                fn.parentHolderName(source)
            else -> fn.field("name")?.nameText(source)
        }
        // A function that is unnamed, or not assigned to a declarator or pair, gives no result.
        return name?.let { it to paramName }
    }

    /** The name of the declarator or object property a function expression is assigned to. */
    private fun SyntaxNode.parentHolderName(source: ParsedSource): String? {
        val parent = parent() ?: return null
        // Covers const f = () => ... and { f: () => ... }.
        if (parent.type != "variable_declarator" && parent.type != "pair") return null
        return (parent.field("name") ?: parent.field("key"))?.nameText(source)
    }

    private fun arrowFunctionEntry(
        source: ParsedSource,
        node: SyntaxNode,
    ): Pair<String, Pair<List<Pair<String, SyntaxNode?>>, SyntaxNode>>? {
        val (name, fn) = when (node.type) {
            "variable_declarator" -> {
                val name = node.field("name") ?: return null
                val value = node.field("value") ?: return null
                value.takeIf { it.type == "arrow_function" }?.let { source.nodeText(name) to it }
                    ?: return null
            }

            "function_declaration" ->
                node.field("name")?.let { source.nodeText(it) to node }
                    ?: return null
            else -> return null
        }
        val params = fn.field("parameters")?.namedChildren()
            ?: listOfNotNull(fn.field("parameter"))
        // Only plain identifier parameters; a destructured one drops the function.
        // A parameter's default value, if any, stands in for a missing argument.
        val named = params.map { param ->
            val target = param.field("pattern") ?: param.field("left") ?: param
            // This return leaves arrowFunctionEntry itself, because map is inline, so one
            // parameter that is not a plain identifier rejects the whole function rather than
            // being skipped.
            if (target.type != "identifier") return null
            target.nodeText(source) to (param.field("value") ?: param.field("right"))
        }
        val body = fn.field("body") ?: return null
        // This uses the same single-return rule as fromReturnedUrl.
        val returned = if (body.type == "statement_block") {
            body.namedChildren().singleOrNull()?.takeIf {
                it.type == "return_statement"
            }?.namedChildren()?.firstOrNull()
        } else {
            body
        }
        // Only relative paths become expandable helpers. The text must contain a slash and no
        // "://", and this is checked on the raw source, so a "://" inside a substitution also
        // excludes the function. Absolute templates are left to fromReturnedUrl.
        if (returned == null ||
            (returned.type != "template_string" && returned.type != "binary_expression") ||
            returned.nodeText(source).contains("://") ||
            !returned.nodeText(source).contains('/')
        ) {
            return null
        }
        return name to (named to returned)
    }

    private fun SyntaxNode.nameText(source: ParsedSource) = nodeText(source)

    private fun SyntaxNode.nameValuePair(source: ParsedSource): Pair<String, SyntaxNode>? {
        val name = field("name")?.takeIf { it.type == "identifier" } ?: return null
        val value = field("value") ?: return null
        return source.nodeText(name) to value
    }

    private fun SyntaxNode.isConstDeclarator(source: ParsedSource): Boolean {
        if (type != "variable_declarator") return false
        val parent = parent() ?: return false
        // A lexical_declaration is not always const, so the keyword is checked in the text.
        return parent.type == "lexical_declaration" && parent.nodeText(source).trimStart().startsWith("const")
    }

    /**
     * Only direct children are checked. const f = () => ... is left out of the constants, while a
     * function nested deeper in the value does not exclude it.
     */
    private fun SyntaxNode.hasNoNestedFunction(): Boolean = children().none { it.type in FUNCTION_NODE_TYPES }

    private fun SyntaxNode.isImportStatement(): Boolean = type == "import_statement"

    private fun SyntaxNode.isNamedImport(): Boolean = type == "import_specifier"

    private fun SyntaxNode.importAliasPair(source: ParsedSource): Pair<String, String>? {
        val name = field("alias")?.nameText(source) ?: return null
        val original = field("name")?.nameText(source) ?: return null
        return name to original
    }

    /** The local name an import specifier binds, mapped to the module it comes from. */
    private fun SyntaxNode.importSpecifierPair(
        source: ParsedSource,
        moduleName: String,
    ): Pair<String, String>? = (field("alias") ?: field("name"))?.let { it.nodeText(source) to moduleName }

    /** The local names an import statement binds, mapped to the module they come from. */
    private fun importPairs(
        source: ParsedSource,
        node: SyntaxNode,
    ): Sequence<Pair<String, String>> {
        val module = node.field("source") ?: return emptySequence()
        val moduleName = module.namedChildren().joinToString("") { it.nodeText(source) }
        val named =
            node
                .descendants()
                .filter { it.isNamedImport() }
                .mapNotNull {
                    it.importSpecifierPair(
                        source,
                        moduleName
                    )
                }
        // Only an identifier directly in the import clause is the default import. Named imports
        // come from the specifiers above.
        val defaultImport = node.childList().firstOrNull { it.type == "import_clause" }
            ?.childList()?.firstOrNull { it.type == "identifier" }
        val default = defaultImport?.let { sequenceOf(it.nodeText(source) to moduleName) }
            ?: emptySequence()
        return named + default
    }

    private companion object {
        // Callees that are HTTP clients by themselves.
        private val CLIENT_CALLEES = setOf("fetch", "\$fetch", "ofetch", "axios", "ky", "got")

        // Client libraries whose members make HTTP calls.
        private val CLIENT_LIBRARIES = setOf("axios", "ky", "got", "superagent", "fetch", "\$fetch", "ofetch")
        /**
         * A value holding one of these as a direct child is not a constant.
         */
        private val FUNCTION_NODE_TYPES =
            setOf(
                "function_declaration",
                "arrow_function",
                "function_expression",
                "function",
                "method_definition",
                "generator_function_declaration",
            )
        /**
         * Member names that make a request on a client library without naming a verb.
         */
        private val REQUEST_METHODS = setOf("request", "stream", "fetch")
    }
}
