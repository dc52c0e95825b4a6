package com.altatix.apidoc

import app.boundary.ParsedSource
import app.boundary.ParserRegistry
import app.boundary.SyntaxNode
import app.boundary.Workspace
import app.boundary.namedChildren
import java.io.IOException
import java.nio.ByteBuffer

/**
 * Finds the server routes that the folder's files declare, in one pass over the files with the
 * syntax layer: Express, Flask, FastAPI, Django, Spring, Ktor, net/http, Gin and ASP.NET minimal APIs.
 * A route's method is upper case (ANY when the declaration names none), its path is as written
 * (after the prefixes of Spring classes and Ktor `route` blocks), and its lines span the declaration.
 */
class ApiDocManager(private val workspace: Workspace) {
    class Endpoints(val routes: List<ApiRoute>)

    /** Throws [app.boundary.NoFolderException] when the folder is not there. */
    fun endpoints(): Endpoints {
        val snapshot = workspace.snapshot()
        val routes = ArrayList<ApiRoute>()
        for (file in snapshot.index().files) {
            val language = LANGUAGES[file.substringAfterLast('.', "")] ?: continue
            // Unreadable files and files that are not valid UTF-8 are skipped.
            val source = try {
                decode(snapshot.read(file))
            } catch (e: IOException) {
                continue
            }
            val parsed = runCatching { ParserRegistry.parse(language, source) }.getOrNull() ?: continue
            routes += FileScan(file, source, parsed).routes(language).sortedBy { it.line }
        }
        return Endpoints(routes)
    }

    /** A JavaScript, Python, Go or C# call whose first argument is the string [path]; no [receiver] for a bare name. */
    private class Call(val node: SyntaxNode, val receiver: SyntaxNode?, val name: String, val path: String, val args: Int)

    /** The routes of one parsed file. */
    private class FileScan(val file: String, val source: String, val parsed: ParsedSource) {
        private val found = ArrayList<ApiRoute>()
        private val nodes = parsed.root.walk().toList()

        fun routes(language: String): List<ApiRoute> {
            when (language) {
                "javascript", "typescript", "tsx" -> express()
                "python" -> python()
                "java" -> spring()
                "kotlin" -> {
                    spring()
                    ktor()
                }
                "go" -> go()
                "csharp" -> aspnet()
            }
            return found
        }

        private fun add(method: String, path: String, at: SyntaxNode, framework: String, endLine: Int = at.endLine()) {
            found += ApiRoute(method.uppercase(), path.ifEmpty { "/" }, file, at.startLine(), endLine, framework)
        }

        /** A string literal's text without quotes or prefixes (`r'…'`, `@"…"`), or null for any other node. */
        private fun string(node: SyntaxNode?): String? =
            node?.takeIf { it.type in STRINGS }?.let(parsed::text)?.dropWhile { it !in QUOTES }?.trim { it in QUOTES }

        private fun calls(type: String): List<Call> =
            nodes.filter { it.type == type }.mapNotNull { node ->
                val function = node.field("function") ?: return@mapNotNull null
                val name = MEMBERS.firstNotNullOfOrNull(function::field) ?: function.takeIf { it.type == "identifier" }
                val args = node.field("arguments")?.namedChildren().orEmpty()
                // C# wraps each argument in an `argument` node.
                val path = string(args.firstOrNull()?.let { if (it.type == "argument") it.namedChildren().last() else it })
                Call(node, RECEIVERS.firstNotNullOfOrNull(function::field), parsed.text(name ?: return@mapNotNull null),
                    path ?: return@mapNotNull null, args.size)
            }

        /**
         * `<name>.get|post|…|all|ws('/path', handler)`. The receiver must be a name bound to `express()`,
         * `express.Router()` or `Router()` in this file, or be called `app` or end in `router` (the names
         * route modules give the app they are handed), so client calls (axios, api, http, client…) never pass.
         */
        private fun express() {
            val bound =
                nodes.filter { it.type == "variable_declarator" || it.type == "assignment_expression" }
                    .map { it.namedChildren() }
                    .filter { parts ->
                        val value = parts.last().takeIf { it.type == "call_expression" }
                        value?.field("function")?.let { ROUTER.matches(parsed.text(it)) } == true
                    }
                    .map { parsed.text(it.first()).substringAfterLast('.') }
            for (call in calls("call_expression")) {
                val receiver = call.receiver?.takeIf { it.type == "identifier" || it.type == "member_expression" }
                val name = parsed.text(receiver ?: continue).substringAfterLast('.')
                val app = name in bound || name == "app" || name.lowercase().endsWith("router")
                if (app && call.name in EXPRESS_VERBS && call.args >= 2) add(call.name, call.path, call.node, "express")
            }
        }

        /**
         * `@<name>.route('/path', methods=[…])` (GET when none), `@<name>.get|post|put|patch|delete('/path')`: fastapi
         * when the file imports fastapi, else flask. `path('users/<int:id>/', view)` in a file importing django.
         */
        private fun python() {
            val framework = if (imports("fastapi")) "fastapi" else "flask"
            for (call in calls("call")) {
                val decorator = call.node.parent()?.takeIf { it.type == "decorator" }
                if (decorator != null && call.receiver != null) {
                    val methods = when (call.name) {
                        "route" -> call.node.walk()
                            .filter { it.type == "keyword_argument" && parsed.text(it.field("name")!!) == "methods" }
                            .flatMap { it.walk().mapNotNull(::string) }.toList().ifEmpty { listOf("GET") }
                        in VERBS -> listOf(call.name)
                        else -> continue
                    }
                    // A decorated handler ends where its function ends.
                    val end = decorator.parent()?.field("definition")?.endLine() ?: call.node.endLine()
                    for (method in methods) add(method, call.path, decorator, framework, end)
                } else if (call.receiver == null && call.name == "path" && imports("django")) {
                    add("ANY", call.path, call.node, "django")
                }
            }
        }

        private fun imports(module: String) =
            Regex("^\\s*(from|import)\\s+$module\\b", RegexOption.MULTILINE).containsMatchIn(source)

        /**
         * `@GetMapping|PostMapping|…` and `@RequestMapping` (its `method`, else ANY) on a method, after the path of
         * the class's own `@RequestMapping`.
         */
        private fun spring() {
            for (annotation in nodes.filter { it.type in ANNOTATIONS }) {
                val name = annotationName(annotation) ?: continue
                val verb = name.removeSuffix("Mapping").lowercase().takeIf { it in VERBS && name.endsWith("Mapping") }
                if (verb == null && name != "RequestMapping") continue
                val holder = annotation.parent()?.takeIf { it.type == "modifiers" }?.parent() ?: continue
                if (holder.type != "method_declaration" && holder.type != "function_declaration") continue
                val owner = holder.ancestors().firstOrNull { it.type in CLASSES }?.findChild("modifiers")?.children.orEmpty()
                val prefix = owner.firstOrNull { annotationName(it) == "RequestMapping" }?.let { paths(it).firstOrNull() }
                val methods = verb?.let(::listOf)
                    ?: annotationArgs(annotation).filter { it.first == "method" }
                        .flatMap { METHOD_NAME.findAll(parsed.text(it.second)).map { m -> m.value } }.ifEmpty { listOf("ANY") }
                for (path in paths(annotation)) {
                    for (method in methods) add(method, join(prefix ?: "", path), annotation, "spring", holder.endLine())
                }
            }
        }

        /** An annotation's simple name, in Java (`name`) or Kotlin (`user_type`); null for other nodes. */
        private fun annotationName(node: SyntaxNode): String? =
            node.takeIf { it.type in ANNOTATIONS }
                ?.let { it.field("name") ?: (it.findChild("constructor_invocation") ?: it).findChild("user_type") }
                ?.let { parsed.text(it).substringAfterLast('.') }

        /** An annotation's arguments in Java or Kotlin, each with its name (null when unnamed). */
        private fun annotationArgs(annotation: SyntaxNode): List<Pair<String?, SyntaxNode>> {
            val list = annotation.field("arguments")
                ?: annotation.findChild("constructor_invocation")?.findChild("value_arguments")
            return list?.namedChildren().orEmpty().map { arg ->
                arg.takeIf { it.children.any { c -> c.type == "=" } }?.let { parsed.text(it.namedChildren()[0]) } to arg
            }
        }

        /** The literal paths of a mapping (`value`, `path` or the unnamed argument); "" when it names none. */
        private fun paths(annotation: SyntaxNode): List<String> {
            val values = annotationArgs(annotation).filter { it.first in setOf(null, "value", "path") }
            return if (values.isEmpty()) listOf("") else values.flatMap { it.second.walk().mapNotNull(::string) }
        }

        /**
         * `get|post|…("/path") { … }` and `webSocket("/path") { … }`, after the `route("/prefix") { … }` around;
         * `get|post|… { … }` with no path answers the joined prefixes, or `/` when there are none.
         */
        private fun ktor() {
            for (call in nodes) {
                val (name, argument) = ktorCall(call) ?: continue
                val method = if (name == "webSocket") "WS" else name.takeIf { it in KTOR_VERBS } ?: continue
                val prefixes = call.ancestors().mapNotNull { ktorCall(it)?.takeIf { c -> c.first == "route" }?.second }.toList()
                val paths = (prefixes.asReversed() + listOfNotNull(argument)).map { string(it.namedChildren().last()) }
                if (null !in paths) add(method, paths.filterNotNull().fold("", ::join), call, "ktor")
            }
        }

        /**
         * The name and first value argument of a Kotlin call by a bare name with a trailing lambda, which the
         * grammar nests as `get("/x")` then `{ … }`, or not at all as in `get { … }`.
         */
        private fun ktorCall(node: SyntaxNode): Pair<String, SyntaxNode?>? {
            val suffix = node.takeIf { it.type == "call_expression" }?.findChild("call_suffix") ?: return null
            if (suffix.findChild("annotated_lambda") == null) return null
            val inner = node.children.firstOrNull()?.takeIf { it.type == "call_expression" } ?: node
            val callee = inner.children.firstOrNull()?.takeIf { it.type == "simple_identifier" } ?: return null
            val args = inner.findChild("call_suffix")?.findChild("value_arguments")?.namedChildren()
            return parsed.text(callee) to args?.firstOrNull()
        }

        /** net/http's `HandleFunc|Handle("[METHOD ]/path", …)`; gin's `<name>.GET|…|Any("/path", handler)`. */
        private fun go() {
            for (call in calls("call_expression")) {
                if (call.name == "HandleFunc" || call.name == "Handle") {
                    val method = GO_METHOD.find(call.path)?.groupValues?.get(1)
                    val rest = if (method != null) call.path.substringAfter(' ').trimStart() else call.path
                    if (rest.startsWith('/')) add(method ?: "ANY", rest, call.node, "net/http")
                } else if (call.receiver != null && call.args >= 2 && call.name in GIN_VERBS) {
                    add(if (call.name == "Any") "ANY" else call.name, call.path, call.node, "gin")
                }
            }
        }

        /** `<name>.MapGet|MapPost|MapPut|MapPatch|MapDelete("/path", …)`. */
        private fun aspnet() {
            for (call in calls("invocation_expression")) {
                val verb = call.name.removePrefix("Map").lowercase().takeIf { it in VERBS && call.name.startsWith("Map") }
                if (verb != null && call.receiver != null && call.args >= 2) add(verb, call.path, call.node, "aspnet")
            }
        }
    }

    private companion object {
        val LANGUAGES =
            listOf("js", "jsx", "mjs", "cjs").associateWith { "javascript" } +
                mapOf("ts" to "typescript", "tsx" to "tsx", "py" to "python", "java" to "java", "kt" to "kotlin") +
                mapOf("go" to "go", "cs" to "csharp")
        val STRINGS =
            setOf("string", "template_string", "string_literal", "interpreted_string_literal", "raw_string_literal") +
                "verbatim_string_literal"
        const val QUOTES = "\"'`"

        // The called name and the receiver of a member call: the fields of JavaScript, Python, Go and C#.
        val MEMBERS = listOf("property", "attribute", "field", "name")
        val RECEIVERS = listOf("object", "operand", "expression")

        /** The verbs every framework here has; Express, Ktor and Gin spell or extend them their own way. */
        val VERBS = setOf("get", "post", "put", "patch", "delete")
        val EXPRESS_VERBS = VERBS + setOf("head", "options", "all", "ws")
        val KTOR_VERBS = VERBS + setOf("head", "options")
        val GIN_VERBS = VERBS.map { it.uppercase() } + "Any"
        val ANNOTATIONS = setOf("annotation", "marker_annotation")
        val CLASSES = setOf("class_declaration", "interface_declaration", "object_declaration")
        val METHOD_NAME = Regex("\\b(GET|POST|PUT|PATCH|DELETE|HEAD|OPTIONS|TRACE)\\b")
        val GO_METHOD = Regex("^([A-Z]+)\\s")

        /** Callees whose result is an Express app or router: `express()`, `express.Router()`, `Router()`. */
        val ROUTER = Regex("express|(.+\\.)?Router")

        /** Strict UTF-8: bytes that are not valid UTF-8 throw. */
        fun decode(bytes: ByteArray): String = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()

        /** Joins a prefix and a path with exactly one `/`. */
        fun join(prefix: String, path: String): String =
            if (prefix.isEmpty() || path.isEmpty()) prefix + path else prefix.trimEnd('/') + "/" + path.trimStart('/')
    }
}
