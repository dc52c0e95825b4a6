/*
 * Finds outgoing HTTP calls in a parsed Java syntax tree and turns each one into a ClientCall with
 * its verb, URL pieces and source span. buildCalls first gathers final fields with initializers.
 * It passes them through resolveValues, with toUrlPieces as the translator, to get a name-to-text
 * bindings map. It then tries every method_invocation and annotation node as a call. Invocations
 * are classified by receiver text and method name; annotations are read as Retrofit declarations.
 * Both paths use toUrlPieces, which turns literals, `+` concatenations and format calls into Text
 * pieces and leaves everything else as Hole pieces.
 */
package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece

/** Walks a Java file and reports every HTTP call site, implementing [ClientCallFactory]. */
class HttpCallScanner : ClientCallFactory {

  /**
   * Only paths ending in ".java" get a language; any other path yields null.
   */
  override fun language(path: String): String? =
    if (path.endsWith(".java")) "java" else null

  override fun buildCalls(source: ParsedSource): List<ClientCall> {
    // Only fields whose modifiers include `final` feed the bindings, and a declarator without an
    // initializer is dropped. The map must be built before the node scan below, because both
    // builders read it to resolve identifiers.
    val bindings = source.tree().nodes()
      .filter { isFinalField(source, it) }
      .flatMap { it.variableDeclarators() }
      .mapNotNull { it.nameValuePair(source) }
      .toList()
      .resolveValues { expression, resolved -> expression.toUrlPieces(source, resolved) }
    // Every node in the tree is visited, but only method invocations and annotations can produce a
    // call; all other kinds map to null and are filtered out.
    return source.tree().nodes().mapNotNull { node ->
      when (node.kind()) {
        "method_invocation" -> buildCall(source, node, bindings)
        "annotation" -> buildAnnotationCall(source, node, bindings)
        else -> null
      }
    }.toList()
  }

  // simple name -> fully-qualified name
  override fun buildImports(source: ParsedSource): Map<String, String> =
    source.tree().nodes()
      .filter { it.kind() == "import_declaration" }
      .mapNotNull { it.scopedNamePair(source) }
      .toMap()

  private fun buildCall(
    source: ParsedSource,
    node: SyntaxNode,
    bindings: Map<String, String>,
  ): ClientCall? {
    val name = node.child("name") ?: return null
    val methodName = source.text(name)
    val receiverName = node.child("object")?.let { source.text(it) }
    // A call with no argument list or no arguments yields null, because its first argument is
    // treated as the URL.
    val args = node.child("arguments")?.namedChildren() ?: return null
    val firstArg = args.firstOrNull() ?: return null

    val pieces = firstArg.toUrlPieces(source, bindings)
    // For `new Request.Builder().url(u)` the receiver text contains "Builder", so the call counts
    // as okhttp.
    val isOkHttp =
      methodName == "url" &&
        receiverName != null && receiverName.contains("Builder")
    val isWebClient = methodName == "uri" && receiverName != null
    // For receiver `this.restTemplate` the text after the last '.' lowercases to "resttemplate".
    // With methodName "getForObject" this is true. The `in` check tests the map keys, so
    // "exchange" also qualifies even though its value is null.
    val isRestTemplate =
      (receiverName?.substringAfterLast('.')?.lowercase()?.let { "resttemplate" in it || "client" in it } ?: false) &&
        methodName in HTTP_VERBS
    val hasHttp = isOkHttp || isWebClient || isRestTemplate

    val params = node.findParamPair(source, pieces)
    // A call that matches no client pattern is still kept if its URL passes isAbsoluteUrl or the
    // enclosing method's first parameter appears as a hole in it.
    if (!hasHttp && !pieces.isAbsoluteUrl() && params == null) return null
    val method = when {
      // For `exchange(url, HttpMethod.POST, ...)` the second argument's text after the last '.' is
      // "POST", and that is then normalized.
      isRestTemplate && methodName == "exchange" ->
        args.getOrNull(1)?.let { source.text(it) }?.substringAfterLast('.')?.normalizeMethod()
      isRestTemplate -> HTTP_VERBS[methodName]
      // okhttp first checks calls chained onto this node, then the receiver chain, and falls back
      // to "GET" when neither names a verb.
      isOkHttp ->
        findMethodInParents(source, node, bindings) ?: findMethodInChildren(source, node, bindings) ?: "GET"
      isWebClient -> findMethodInChildren(source, node, bindings)
      else -> methodName.normalizeMethod()
    }
    // A `uri` call whose receiver chain names no verb is not reported.
    if (isWebClient && method == null) return null
    // known is false for generic matches, and via then falls back to the invoked method's name.
    return ClientCall(
      line = node.startLine(),
      endLine = node.endLine(),
      via = when {
        isOkHttp -> "okhttp"
        isWebClient -> "webclient"
        isRestTemplate -> "resttemplate"
        else -> methodName
      },
      method = method,
      url = pieces,
      known = hasHttp,
      code = source.normalizeWhitespace(node),
      wraps = params?.first,
      parameter = params?.second,
    )
  }

  // Retrofit: @HTTP(method = M, path = ...) or @GET/@POST...("path").
  private fun buildAnnotationCall(
    source: ParsedSource,
    node: SyntaxNode,
    bindings: Map<String, String>,
  ): ClientCall? {
    val annotation = node.child("name") ?: return null
    val annotationName = source.text(annotation).substringAfterLast('.')
    val args = node.child("arguments")?.namedChildren().orEmpty()
    // The annotation must sit inside a method declaration, whose end line becomes the call's end
    // line; any other annotation yields null.
    val method = node.ancestors().firstOrNull { it.kind() == "method_declaration" } ?: return null

    // The @HTTP form needs both a `method` and a `path` pair; if either is missing, no call is
    // produced.
    if (annotationName == "HTTP") {
      val httpMethodNode =
        args
          .firstOrNull { it.kind() == "element_value_pair" && it.pairKey(source) == "method" }
          ?.child("value") ?: return null
      val pathNode =
        args
          .firstOrNull { it.kind() == "element_value_pair" && it.pairKey(source) == "path" }
          ?.child("value") ?: return null
      // The method value must reduce to a single text piece that normalizeMethod accepts.
      val httpMethod = httpMethodNode.singleText(source, bindings).normalizeMethod() ?: return null
      val path = pathNode.toUrlPieces(source, bindings)
      // The last argument is true when the path does not begin with '/'.
      return ClientCall(
        node.startLine(),
        method.endLine(),
        "retrofit",
        httpMethod,
        path,
        true,
        source.normalizeWhitespace(node),
        !path.startsWithSlash(),
      )
    }
    // @GET passes this check because "GET" equals its uppercase form, while @Override fails it
    // because "Override" differs from "OVERRIDE".
    if (annotationName != annotationName.uppercase()) return null
    val httpMethod = annotationName.normalizeMethod() ?: return null
    // The path is the first argument, whether it is written positionally (`@GET("x")`) or as a
    // `value = "x"` pair.
    val pathNode = args.firstOrNull()?.let { if (it.kind() == "element_value_pair") it.child("value") else it }
      ?: return null
    val pieces = pathNode.toUrlPieces(source, bindings)
    return ClientCall(
      node.startLine(),
      method.endLine(),
      "retrofit",
      httpMethod,
      pieces,
      true,
      source.normalizeWhitespace(node),
      !pieces.startsWithSlash(),
    )
  }

  private fun SyntaxNode.pairKey(source: ParsedSource): String? =
    child("key")?.let { source.text(it) }

  /**
   * This returns text only when the pieces merge into exactly one Text piece; a hole, or more than
   * one piece after merging, gives null.
   */
  private fun SyntaxNode.singleText(source: ParsedSource, bindings: Map<String, String>): String? =
    (toUrlPieces(source, bindings).mergeTextPieces().singleOrNull() as? UrlPiece.Text)?.text

  /**
   * ["/users", Hole(id)] starts with '/', but a list that begins with a Hole does not.
   */
  private fun List<UrlPiece>.startsWithSlash(): Boolean =
    (mergeTextPieces().firstOrNull() as? UrlPiece.Text)?.text?.startsWith('/') == true

  // Walks up the chain of calls made on the node's result and returns the first
  // HTTP method found in a call name or in a `method(...)` argument.
  private fun findMethodInParents(
    source: ParsedSource,
    node: SyntaxNode,
    bindings: Map<String, String>,
  ): String? {
    // The walk stops at the first parent that is not a method invocation using the current node as
    // its receiver, for example when the node is an argument to that parent.
    var current = node
    while (true) {
      val parent = current.parent() ?: return null
      if (parent.kind() != "method_invocation" || parent.child("object") != current) return null
      val chainedName = parent.child("name")?.let { source.text(it) }
      // A chained call whose name normalizes to a verb returns that verb immediately.
      chainedName.normalizeMethod()?.let { return it }
      if (chainedName == "method") {
        parent.child("arguments")
          ?.namedChildren()?.firstOrNull()?.resolveStringArg(source, bindings)?.let { return it }
      }
      current = parent
    }
  }

  // Walks down the receiver chain looking for the same.
  private fun findMethodInChildren(
    source: ParsedSource,
    node: SyntaxNode,
    bindings: Map<String, String>,
  ): String? {
    // This starts from the node's receiver and follows `object` links while they remain method
    // invocations.
    var current = node.child("object")
    while (current != null && current.kind() == "method_invocation") {
      val chainedName = current.child("name")?.let { source.text(it) }
      chainedName.normalizeMethod()?.let { return it }
      if (chainedName == "method") {
        current.child("arguments")
          ?.namedChildren()?.firstOrNull()?.resolveStringArg(source, bindings)?.let { return it }
      }
      current = current.child("object")
    }
    return null
  }

  /**
   * `method("POST")` resolves through the single text piece, while `method(HttpMethod.DELETE)`
   * falls back to the text after the last '.', "DELETE".
   */
  private fun SyntaxNode.resolveStringArg(
    source: ParsedSource,
    bindings: Map<String, String>,
  ): String? =
    singleText(source, bindings).normalizeMethod()
      ?: source.text(this).substringAfterLast('.').normalizeMethod()

  // Looks at the enclosing method declaration's first parameter and pairs the
  // method name with it when that parameter's name appears in the URL pieces.
  private fun SyntaxNode.findParamPair(
    source: ParsedSource,
    pieces: List<UrlPiece>,
  ): Pair<String, String>? {
    // Only the first formal parameter of the enclosing method is considered.
    val method = ancestors().firstOrNull { it.kind() == "method_declaration" } ?: return null
    val params = method.child("parameters")?.children() ?: return null
    val param = params.firstOrNull { it.kind() == "formal_parameter" } ?: return null
    val paramName = param.child("name")?.let { source.text(it) } ?: return null
    // This proceeds only when isHoleInPathSegment reports the parameter name in the URL pieces.
    if (!pieces.isHoleInPathSegment(paramName)) return null
    val methodName = method.child("name")?.let { source.text(it) } ?: return null
    return methodName to paramName
  }

  // Translates an expression into URL pieces: known text, and holes for the
  // parts that can't be resolved.
  private fun SyntaxNode.toUrlPieces(
    source: ParsedSource,
    bindings: Map<String, String>,
  ): List<UrlPiece> {
    // The translation is recursive; parentheses and concatenations descend into their children and
    // flatten the results.
    fun translate(node: SyntaxNode): List<UrlPiece> = when (node.kind()) {
      "parenthesized_expression" -> node.namedChildren().firstOrNull()?.let { translate(it) }.orEmpty()
      "method_invocation" -> {
        val methodName = node.child("name")?.let { source.text(it) }
        val args = node.child("arguments")?.namedChildren().orEmpty()
        when {
          methodName == "format" &&
            node.child("object")?.let { source.text(it) } == "String" -> {
            // The first argument is tried as the format string. If it is not plain text, the
            // second is tried instead, as in `String.format(Locale.ROOT, "/a/%s", id)`, and the
            // remaining arguments fill the template.
            val format = args.firstOrNull()?.singleText(source, bindings)

            when {
              format != null ->
                format.parseTemplate(false, args.drop(1).map(::translate))

              args.getOrNull(1)?.singleText(source, bindings) != null ->
                args[1].singleText(source, bindings)!!.parseTemplate(false, args.drop(2).map(::translate))

              else -> listOf(UrlPiece.Hole(source.text(node)))
            }
          }
          // `"/a/%s".formatted(id)` uses its receiver as the template and all arguments as values.
          methodName == "formatted" -> {
            val format = node.child("object")?.singleText(source, bindings)
            if (format != null) {
              format.parseTemplate(false, args.map(::translate))
            } else {
              listOf(UrlPiece.Hole(source.text(node)))
            }
          }
          else -> listOf(UrlPiece.Hole(source.text(node)))
        }
      }

      "identifier" -> {
        // An identifier is looked up by its simple name in the bindings; an unbound name becomes a
        // Hole carrying its own text.
        listOf(bindings[source.text(node)]?.let(UrlPiece::Text) ?: UrlPiece.Hole(source.text(node)))
      }

      "binary_expression" -> {
        if (source.hasPlusOperator(node)) {
          node.namedChildren().flatMap(::translate)
        } else {
          listOf(UrlPiece.Hole(source.text(node)))
        }
      }

      "string_literal" -> {
        // The literal's named children are joined, and each escape sequence loses its first
        // character, so `\"` becomes `"`.
        listOf(
          UrlPiece.Text(
            node
              .namedChildren()
              .joinToString(separator = "", transform = { it.unescapeLiteralPart(source) }),
          ),
        )
      }

      else -> listOf(UrlPiece.Hole(source.text(node)))
    }

    return translate(this)
  }

  private companion object {
    /**
     * Keys name template-style methods; "exchange" maps to null because its verb comes from its
     * second argument.
     */
    val HTTP_VERBS =
      mapOf(
        "getForObject" to "GET",
        "getForEntity" to "GET",
        "postForObject" to "POST",
        "postForEntity" to "POST",
        "postForLocation" to "POST",
        "put" to "PUT",
        "patchForObject" to "PATCH",
        "delete" to "DELETE",
        "headForHeaders" to "HEAD",
        "exchange" to null,
      )

    /**
     * A field qualifies only if one of its modifiers has the exact text "final".
     */
    fun isFinalField(source: ParsedSource, node: SyntaxNode): Boolean =
      node.kind() == "field_declaration" &&
        node.children().any { child ->
          child.kind() == "modifiers" && child.children().any { source.text(it) == "final" }
        }

    fun SyntaxNode.variableDeclarators(): Iterable<SyntaxNode> =
      children().filter { it.kind() == "variable_declarator" }

    /**
     * The inner `return null` exits nameValuePair, so a declarator without a value gives null
     * rather than a pair.
     */
    fun SyntaxNode.nameValuePair(source: ParsedSource): Pair<String, SyntaxNode>? =
      child("name")?.let { name -> source.text(name) to (child("value") ?: return null) }

    // `import com.foo.Bar;` -> ("Bar" to "com.foo.Bar")
    fun SyntaxNode.scopedNamePair(source: ParsedSource): Pair<String, String>? =
      namedChildren()
        .firstOrNull { it.kind() == "scoped_identifier" || it.kind() == "identifier" }
        ?.let { source.text(it).let { fq -> fq.substringAfterLast('.') to fq } }

    /**
     * An escape_sequence keeps its text minus the leading character; other literal parts are
     * copied unchanged.
     */
    fun SyntaxNode.unescapeLiteralPart(source: ParsedSource): String =
      if (kind() == "escape_sequence") source.text(this).drop(1) else source.text(this)
  }
}
