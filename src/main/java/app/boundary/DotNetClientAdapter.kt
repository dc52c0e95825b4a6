package app.boundary

import com.altatix.boundary.http.ClientCall
import com.altatix.boundary.http.UrlPiece

/**
 * Walks a C# file and reports every `HttpClient` call site, implementing [ClientCallFactory].
 * A call counts when its receiver's last dotted name contains "client" (any case), as in
 * `_client.GetAsync(url)`, `httpClient.PostAsJsonAsync(url, body)` or `this.Client.SendAsync(request)`.
 */
class DotNetClientAdapter : ClientCallFactory {

  /** Only `.cs` files are handled; any other file gives null. */
  override fun language(path: String): String? = if (path.endsWith(".cs")) "csharp" else null

  override fun buildCalls(source: ParsedSource): List<ClientCall> {
    // `const` fields and `const` locals that have an initializer feed the bindings, keyed by name.
    val bindings = source.tree().nodes()
      .filter { isConstDeclaration(source, it) }
      .flatMap { it.findChild("variable_declaration")?.variableDeclarators().orEmpty() }
      .mapNotNull { it.nameValuePair(source) }
      .toList()
      .resolveValues { expression, resolved -> expression.toUrlPieces(source, resolved) }
    return source.tree().nodes()
      .filter { it.kind() == "invocation_expression" }
      .mapNotNull { buildCall(source, it, bindings) }
      .toList()
  }

  /** C# files carry no imports, as with Go. */
  override fun buildImports(source: ParsedSource): Map<String, String> = emptyMap()

  private fun buildCall(
    source: ParsedSource,
    node: SyntaxNode,
    bindings: Map<String, String>,
  ): ClientCall? {
    val function = node.child("function") ?: return null
    // `a.B(...)` is a member access; `a?.B(...)` is a conditional access whose name sits in a
    // member binding.
    val (receiver, name) = when (function.kind()) {
      "member_access_expression" -> function.child("expression") to function.child("name")
      "conditional_access_expression" ->
        function.child("condition") to function.findChild("member_binding_expression")?.child("name")
      else -> return null
    }
    // `GetFromJsonAsync<Order>` is a generic name whose first child is the plain name.
    val methodName = name?.let { if (it.kind() == "generic_name") it.findChild("identifier") else it }
      ?.let { source.text(it) } ?: return null
    if (methodName !in HTTP_VERBS) return null
    val receiverName = receiver?.let { source.text(it) } ?: return null
    if ("client" !in receiverName.substringAfterLast('.').lowercase()) return null
    val firstArg = node.child("arguments")?.arguments()?.firstOrNull() ?: return null

    // SendAsync takes the verb and the URL from a `new HttpRequestMessage(HttpMethod.X, url)`,
    // passed inline or through a local initialised with it; any other request is skipped.
    val (method, urlArg) = if (methodName == "SendAsync") {
      val requestArgs = firstArg.requestArguments(source, node) ?: return null
      val verb = requestArgs.firstOrNull()?.let { source.text(it).substringAfterLast('.') }
      verb.normalizeMethod() to (requestArgs.getOrNull(1) ?: return null)
    } else {
      HTTP_VERBS[methodName] to firstArg
    }
    val pieces = urlArg.toUrlPieces(source, bindings)
    val params = node.findParamPair(source, pieces)
    // Text with neither a scheme nor a leading '/' is read against the client's BaseAddress.
    val first = (pieces.mergeTextPieces().firstOrNull() as? UrlPiece.Text)?.text
    val relative = first != null && !first.startsWith('/') && !SCHEME.containsMatchIn(first)
    return ClientCall(
      line = node.startLine(),
      endLine = node.endLine(),
      via = "httpclient",
      method = method,
      url = pieces,
      known = true,
      code = source.normalizeWhitespace(node),
      relative = relative,
      wraps = params?.first,
      parameter = params?.second,
    )
  }

  /**
   * The arguments of the `HttpRequestMessage` this expression creates: an inline `new ...(...)`
   * (or target-typed `new(...)`), or a name declared before [call] in the enclosing member with
   * such an initializer.
   */
  private fun SyntaxNode.requestArguments(source: ParsedSource, call: SyntaxNode): List<SyntaxNode>? =
    when (kind()) {
      "object_creation_expression" -> child("arguments")?.arguments()
        ?.takeIf { child("type")?.let { source.text(it) }?.endsWith("HttpRequestMessage") == true }
      "implicit_object_creation_expression" -> findChild("argument_list")?.arguments()
      "identifier" -> {
        val scope = call.ancestors().firstOrNull { it.kind() in MEMBER_KINDS } ?: source.tree()
        scope.nodes()
          .filter { it.kind() == "variable_declarator" && it.startByte < call.startByte }
          .mapNotNull { it.nameValuePair(source) }
          .lastOrNull { it.first == source.text(this) }
          ?.second?.requestArguments(source, call)
      }
      else -> null
    }

  // Pairs the enclosing method's name with its first parameter when that parameter's name
  // appears as a hole in a URL path segment.
  private fun SyntaxNode.findParamPair(
    source: ParsedSource,
    pieces: List<UrlPiece>,
  ): Pair<String, String>? {
    val method = ancestors().firstOrNull { it.kind() in METHOD_KINDS } ?: return null
    val param = method.child("parameters")?.children()?.firstOrNull { it.kind() == "parameter" } ?: return null
    val identifier = param.child("name")?.let { source.text(it) } ?: return null
    if (!pieces.isHoleInPathSegment(identifier)) return null
    val methodName = method.child("name")?.let { source.text(it) } ?: return null
    return methodName to identifier
  }

  // Translates an expression into URL pieces: known text, and holes for the parts that can't be
  // resolved.
  private fun SyntaxNode.toUrlPieces(
    source: ParsedSource,
    bindings: Map<String, String>,
  ): List<UrlPiece> {
    fun translate(node: SyntaxNode): List<UrlPiece> = when (node.kind()) {
      "parenthesized_expression" -> node.namedChildren().firstOrNull()?.let { translate(it) }.orEmpty()
      // A name bound to a const becomes text; any other name stays a hole holding that name.
      "identifier" -> listOf(bindings[source.text(node)]?.let(UrlPiece::Text) ?: UrlPiece.Hole(source.text(node)))
      // Only `+` concatenations are expanded; any other operator is one hole.
      "binary_expression" ->
        if (source.hasPlusOperator(node)) node.namedChildren().flatMap(::translate)
        else listOf(UrlPiece.Hole(source.text(node)))
      "string_literal", "raw_string_literal" ->
        listOf(UrlPiece.Text(node.namedChildren().joinToString("") { it.literalPart(source) }))
      // @"..." keeps backslashes; a doubled quote stands for one quote.
      "verbatim_string_literal" ->
        listOf(UrlPiece.Text(source.text(node).removePrefix("@\"").removeSuffix("\"").replace("\"\"", "\"")))
      // $"/orders/{id}": text parts, and each `{expr}` (minus any `,width` or `:format`) translated.
      "interpolated_string_expression" -> node.namedChildren().flatMap { part ->
        if (part.kind() == "interpolation") {
          part.namedChildren().firstOrNull { it.kind() != "interpolation_brace" }?.let(::translate).orEmpty()
        } else {
          listOf(UrlPiece.Text(part.literalPart(source)))
        }
      }.mergeTextPieces()
      else -> listOf(UrlPiece.Hole(source.text(node)))
    }

    return translate(this)
  }

  private companion object {
    /** Client methods that take the URL first, with their verb; SendAsync's comes from its request. */
    val HTTP_VERBS =
      mapOf(
        "GetAsync" to "GET",
        "GetStringAsync" to "GET",
        "GetFromJsonAsync" to "GET",
        "PostAsync" to "POST",
        "PostAsJsonAsync" to "POST",
        "PutAsync" to "PUT",
        "PutAsJsonAsync" to "PUT",
        "PatchAsync" to "PATCH",
        "DeleteAsync" to "DELETE",
        "SendAsync" to null,
      )

    val SCHEME = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")
    val METHOD_KINDS = setOf("method_declaration", "local_function_statement")
    val MEMBER_KINDS = METHOD_KINDS + setOf("constructor_declaration", "accessor_declaration")

    /** A `const` field or `const` local declaration. */
    fun isConstDeclaration(source: ParsedSource, node: SyntaxNode): Boolean =
      (node.kind() == "field_declaration" || node.kind() == "local_declaration_statement") &&
        node.children().any { it.kind() == "modifier" && source.text(it) == "const" }

    fun SyntaxNode.variableDeclarators(): List<SyntaxNode> =
      children().filter { it.kind() == "variable_declarator" }

    // The initializer is the declarator's named child after its name, if any.
    fun SyntaxNode.nameValuePair(source: ParsedSource): Pair<String, SyntaxNode>? =
      child("name")?.let { name ->
        source.text(name) to (namedChildren().lastOrNull { it !== name } ?: return null)
      }

    // The expression of each `argument`, skipping any `name:` label.
    fun SyntaxNode.arguments(): List<SyntaxNode> =
      children().filter { it.kind() == "argument" }.mapNotNull { it.namedChildren().lastOrNull() }

    // An escape keeps only what follows its backslash (`\"` gives `"`); `{{` and `}}` in an
    // interpolated string stand for one brace.
    // Delimiters such as `$` or `"""` give nothing.
    fun SyntaxNode.literalPart(source: ParsedSource): String = when (kind()) {
      "escape_sequence" -> source.text(this).drop(1)
      "string_content" -> source.text(this).replace("{{", "{").replace("}}", "}")
      "string_literal_content", "raw_string_content" -> source.text(this)
      else -> ""
    }
  }
}
