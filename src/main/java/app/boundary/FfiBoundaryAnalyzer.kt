/*
 * Finds foreign-function boundaries across a set of sources and links each calling site to the
 * native definitions it can reach. process picks a language per file and hands it to a
 * per-language collector, each of which walks the parse tree with an explicit stack. The C/C++
 * collector produces "export" ends, while the Rust, Python, Java and Kotlin collectors produce
 * "call" ends. Keys carry a mechanism prefix ("extern-c:", "jni:", "pybind11:"), so only ends with
 * the same mechanism and name can meet. Afterwards the exports are deduplicated and indexed by
 * key, each call is joined to every matching export, and links and exports come back sorted by
 * file and line.
 */
package app.boundary

import com.altatix.boundary.BoundaryEnd
import com.altatix.boundary.BoundaryKind
import com.altatix.boundary.BoundaryLink
import com.altatix.boundary.BoundaryResult
import com.altatix.sourceparser.Language

/**
 * Keeps no per-run state in fields; every process call builds its own lists, so earlier runs do
 * not affect later ones.
 */
class FfiBoundaryAnalyzer : BoundaryProcessor {
    /**
     * Stamped on every end built by exportEnd and callEnd.
     */
    private val kind = BoundaryKind.FFI

    /**
     * Returns the links, an empty second list, and the deduplicated export ends; an empty spec
     * yields three empty lists.
     */
    override fun process(spec: ApiSpec): BoundaryResult {
        val cEnds = mutableListOf<BoundaryEnd>()
        val otherEnds = mutableListOf<BoundaryEnd>()

        for (path in spec.paths) {
            // Paths that have no source are skipped rather than failing the run.
            val source = spec.sourceOf(path) ?: continue
            // fromPath is given a lambda that yields at most the first 4096 characters of the
            // source; files whose language is not recognised are skipped.
            val language = Language.fromPath(path) { truncateSource(source) } ?: continue
            when (language) {
                // Only C and C++ files supply the export side; every other handled language
                // supplies call ends.
                Language.C, Language.CPP -> collectCBoundaries(path, language, source, cEnds)
                Language.RUST -> collectRustBoundaries(path, source, otherEnds)
                Language.PYTHON -> collectPythonBoundaries(path, source, otherEnds)
                Language.JAVA, Language.KOTLIN -> collectJvmBoundaries(path, language, source, otherEnds)
                else -> Unit
            }
        }

        val cIndex =
            mutableMapOf<String, MutableList<BoundaryEnd>>()
        // The same key, file and line can be collected more than once, for instance when extern
        // "C" blocks are nested and the outer block already gathered the inner functions. Such
        // repeats on one line collapse to a single end.
        val uniqueCEnds = cEnds.distinctBy { Triple(it.key, it.file, it.line) }
        for (end in uniqueCEnds) {
            cIndex.getOrPut(end.key) { mutableListOf() }.add(end)
        }

        // Every calling end is linked to each exported native end with the same key.
        val links = mutableListOf<BoundaryLink>()
        for (other in otherEnds) {
            // A key with no export produces no link, and a call key that matches two exports
            // produces two links. For example, lib.add() in Python yields "pybind11:add" and
            // "extern-c:add"; if C defines add inside extern "C", only the second key finds a
            // target and one "ffi-exact" link is made.
            for (target in cIndex[other.key] ?: emptyList()) {
                links.add(BoundaryLink(BoundaryKind.FFI, other, target, "ffi-exact"))
            }
        }

        // Links sort by caller file and line, then by target file and line, which gives a stable
        // order across runs.
        return BoundaryResult(
            links.sortedWith(compareBy({ it.from.file }, { it.from.line }, { it.to.file }, { it.to.line })),
            emptyList(),
            uniqueCEnds.sortedWith(compareBy({ it.file }, { it.line })),
        )
    }

    /**
     * Records three kinds of native export: functions inside an extern "C" block, functions whose
     * name starts with Java_, and .def/->def registration calls. A failed parse adds nothing.
     */
    private fun collectCBoundaries(
        path: String,
        language: Language,
        source: String,
        cEnds: MutableList<BoundaryEnd>,
    ) {
        val parsed = ParserRegistry.parse(language.id, source) ?: return
        val stack = ArrayDeque(listOf(parsed.root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()

            when (node.kind) {
                "linkage_specification" -> {
                    // The value is matched on the quoted text "C", so extern "C++" blocks do not
                    // match; a block with no value field yields "" and is skipped.
                    val literal = node.field("value")?.let(parsed::text).orEmpty()
                    if (literal.contains("\"C\"")) {
                        for ((name, functionNode) in definedFunctions(node, parsed)) {
                            cEnds.add(
                                exportEnd(
                                    key = "extern-c:$name",
                                    path = path,
                                    node = functionNode,
                                    parsed = parsed,
                                    via = "extern-c",
                                ),
                            )
                        }
                    }
                }
                "function_definition" -> {
                    val functionName = declaratorName(node.field("declarator"), parsed)
                    // A Java_ definition is found whether or not it sits inside an extern "C"
                    // block, so such a function can produce both an extern-c end and a jni end.
                    if (functionName != null && functionName.startsWith("Java_")) {
                        cEnds.add(
                            exportEnd(
                                key = "jni:$functionName",
                                path = path,
                                node = node,
                                parsed = parsed,
                                via = "jni",
                            ),
                        )
                    }
                }
                "call_expression" -> {
                    val fn = node.field("function")?.let(parsed::text).orEmpty()
                    // In m.def("add", &add) the first named, non-extra argument is "add" and the
                    // key becomes "pybind11:add". An unquoted first argument makes unquote return
                    // null, so no end is added.
                    if (fn.endsWith(".def") || fn.endsWith("->def")) {
                        val symbol = node.field("arguments")?.children
                            ?.firstOrNull { it.isNamed && !it.isExtra }
                            ?.let(parsed::text)
                            ?.unquote()
                        if (!symbol.isNullOrBlank()) {
                            cEnds.add(
                                exportEnd(
                                    key = "pybind11:$symbol",
                                    path = path,
                                    node = node,
                                    parsed = parsed,
                                    via = "pybind11",
                                ),
                            )
                        }
                    }
                }
            }

            // Children are pushed in reverse so that they pop left to right, which gives a
            // source-order preorder walk.
            for (i in node.children.indices.reversed()) {
                stack.addLast(node.children[i])
            }
        }
    }

    /**
     * Every function signature declared inside a foreign module block becomes a call end under
     * "extern-c:<name>", so it can match a C export of the same name.
     */
    private fun collectRustBoundaries(path: String, source: String, otherEnds: MutableList<BoundaryEnd>) {
        val parsed = ParserRegistry.parse(Language.RUST.id, source) ?: return
        val stack = ArrayDeque(listOf(parsed.root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.kind == "foreign_mod_item") {
                // Once a foreign block is found, its whole subtree is walked here, and the outer
                // walk does not descend into it again.
                val inner = ArrayDeque(node.children)
                while (inner.isNotEmpty()) {
                    val signature = inner.removeLast()
                    if (signature.kind == "function_signature_item") {
                        val name = signature.field("name")?.let(parsed::text)?.trim()
                        if (!name.isNullOrBlank()) {
                            otherEnds.add(
                                callEnd(
                                    key = "extern-c:$name",
                                    path = path,
                                    node = signature,
                                    parsed = parsed,
                                    via = "rust-ffi",
                                ),
                            )
                        }
                    }
                    // Signature nodes are descended into as well, so matching signatures at any
                    // depth inside the block are caught.
                    for (i in signature.children.indices.reversed()) {
                        inner.addLast(signature.children[i])
                    }
                }
            } else {
                for (i in node.children.indices.reversed()) {
                    stack.addLast(node.children[i])
                }
            }
        }
    }

    /**
     * Turns every attribute call, such as lib.add(1, 2), into two call ends for "add": one keyed
     * for pybind11 and one for ctypes/extern-c. Plain calls such as add() are not recorded.
     */
    private fun collectPythonBoundaries(path: String, source: String, otherEnds: MutableList<BoundaryEnd>) {
        val parsed = ParserRegistry.parse(Language.PYTHON.id, source) ?: return
        val stack = ArrayDeque(listOf(parsed.root))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (node.kind == "call") {
                val callee = node.field("function")
                if (callee != null && callee.kind == "attribute") {
                    val method = callee.field("attribute")?.let(parsed::text)?.trim()
                    if (!method.isNullOrBlank()) {
                        otherEnds.add(
                            callEnd(
                                key = "pybind11:$method",
                                path = path,
                                node = node,
                                parsed = parsed,
                                via = "pybind11",
                            ),
                        )
                        otherEnds.add(
                            callEnd(
                                key = "extern-c:$method",
                                path = path,
                                node = node,
                                parsed = parsed,
                                via = "ctypes",
                            ),
                        )
                    }
                }
            }
            for (i in node.children.indices.reversed()) {
                stack.addLast(node.children[i])
            }
        }
    }

    /**
     * Tracks the enclosing class while walking, so that native/external methods can be turned into
     * JNI export names; it also records Foreign Function & Memory find lookups as extern-c calls.
     */
    private fun collectJvmBoundaries(
        path: String,
        language: Language,
        source: String,
        otherEnds: MutableList<BoundaryEnd>,
    ) {
        val parsed = ParserRegistry.parse(language.id, source) ?: return
        // Read from the root's direct children only; a file without a package header gives null,
        // and the JNI name then has no package parts.
        val packageName = parsed.packageName(language)
        // Each node is visited together with the name of its enclosing class.
        val stack = ArrayDeque<Pair<SyntaxNode, String?>>()
        stack.addLast(parsed.root to null)

        while (stack.isNotEmpty()) {
            val (node, currentClass) = stack.removeLast()
            // Starts from the parent's class and is replaced only at class or object declarations,
            // then passed down to the children.
            var activeClass = currentClass

            if (node.kind == "class_declaration" || node.kind == "object_declaration") {
                // When there is no name field, the first type_identifier or simple_identifier
                // child is used; if neither exists, the class name stays unchanged.
                val className = node.field("name")?.let(parsed::text)?.trim()
                    ?: node.children.firstOrNull { it.kind == "type_identifier" || it.kind == "simple_identifier" }
                        ?.let(parsed::text)
                        ?.trim()
                if (className != null) {
                    // A nested class is named after its outer one, joined by '$' as the JVM names it.
                    activeClass = currentClass?.let { "$it\$$className" } ?: className
                }
            }

            when (language) {
                Language.JAVA -> {
                    if (node.kind == "method_declaration") {
                        // A substring test on the full modifiers text, so any modifier text
                        // containing "native" counts.
                        val isNative = node.children.firstOrNull { it.kind == "modifiers" }
                            ?.let(parsed::text)
                            ?.contains("native") == true
                        val methodName = node.field("name")?.let(parsed::text)?.trim()
                        // Functions outside any class have no activeClass and are skipped, because
                        // the JNI name needs a class.
                        if (isNative && !methodName.isNullOrBlank() && activeClass != null) {
                            val symbol = jniSymbol(packageName, activeClass, methodName)
                            otherEnds.add(
                                callEnd(
                                    key = "jni:$symbol",
                                    path = path,
                                    node = node,
                                    parsed = parsed,
                                    via = "jni",
                                ),
                            )
                        }
                    }
                }
                Language.KOTLIN -> {
                    if (node.kind == "function_declaration") {
                        val isNative = node.children.firstOrNull { it.kind == "modifiers" }
                            ?.let(parsed::text)
                            ?.contains("external") == true
                        // Kotlin's method name is taken as the first simple_identifier child of
                        // the declaration.
                        val methodName = node.children.firstOrNull { it.kind == "simple_identifier" }
                            ?.let(parsed::text)
                            ?.trim()
                        if (isNative && !methodName.isNullOrBlank() && activeClass != null) {
                            val symbol = jniSymbol(packageName, activeClass, methodName)
                            otherEnds.add(
                                callEnd(
                                    key = "jni:$symbol",
                                    path = path,
                                    node = node,
                                    parsed = parsed,
                                    via = "jni",
                                ),
                            )
                        }
                    }
                }
                else -> Unit
            }

            // Foreign Function & Memory API lookups such as linker.find("symbol").
            if (node.kind == "method_invocation" || node.kind == "call_expression") {
                // Only a call of find itself is a lookup: Java names it in the invocation's name,
                // Kotlin in the callee's last navigation suffix. The first string literal among
                // that call's own arguments, in source order, becomes the symbol.
                val name = node.field("name")
                    ?: node.children.firstOrNull()?.children?.lastOrNull { it.kind == "navigation_suffix" }
                val arguments = node.field("arguments")
                    ?: node.findChild("call_suffix")?.findChild("value_arguments")
                // Kotlin's suffix text begins with ".", for example ".find", so the prefix is
                // removed before comparing; Java's name node is already "find". For
                // lookup.find("strlen") the key becomes "extern-c:strlen".
                if (name?.let(parsed::text)?.removePrefix(".")?.trim() == "find" && arguments != null) {
                    val literal = parsed.firstStringLiteral(arguments)
                    if (!literal.isNullOrBlank()) {
                        otherEnds.add(
                            callEnd(
                                key = "extern-c:$literal",
                                path = path,
                                node = node,
                                parsed = parsed,
                                via = "jdk-ffm",
                            ),
                        )
                    }
                }
            }

            // Children inherit this node's class, so a method sees the innermost class that
            // encloses it.
            for (i in node.children.indices.reversed()) {
                stack.addLast(node.children[i] to activeClass)
            }
        }
    }

    // Builds the JNI export name: Java_<package parts>_<class>_<method>, with '_' escaped as "_1"
    // and a nested class's '$' as "_00024".
    private fun jniSymbol(packageName: String?, className: String, methodName: String): String {
        // For package com.ex_a, class Outer$In_ner and method do_it, this gives
        // Java_com_ex_1a_Outer_00024In_1ner_do_1it; with no package it gives
        // Java_Outer_00024In_1ner_do_1it.
        val parts = mutableListOf<String>()
        parts.add("Java")
        if (!packageName.isNullOrBlank()) {
            parts.addAll(packageName.split('.').map { it.replace("_", "_1") })
        }
        parts.add(className.replace("_", "_1").replace("$", "_00024"))
        parts.add(methodName.replace("_", "_1"))
        return parts.joinToString("_")
    }

    private fun ParsedSource.packageName(language: Language): String? {
        val nodeKind = if (language == Language.JAVA) "package_declaration" else "package_header"
        val packageNode = root.children.firstOrNull { it.kind == nodeKind } ?: return null
        // "package com.ex;" becomes "com.ex"; if nothing is left after removing the keyword and
        // the semicolon, the result is null.
        val text = text(packageNode).orEmpty().removePrefix("package").trim().removeSuffix(";").trim()
        return text.ifEmpty { null }
    }

    /**
     * Depth-first preorder search that returns the first string literal it meets, passed through
     * unquote, so a literal not wrapped in matching quotes gives null.
     */
    private fun ParsedSource.firstStringLiteral(node: SyntaxNode): String? {
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(node)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            if (current.kind == "string_literal" || current.kind == "line_string_literal") {
                return text(current).orEmpty().unquote()
            }
            for (i in current.children.indices.reversed()) {
                stack.addLast(current.children[i])
            }
        }
        return null
    }

    /**
     * Collects the named function definitions under the given node in source order, descending
     * through nested blocks but not into a function once it is found.
     */
    private fun definedFunctions(node: SyntaxNode, parsed: ParsedSource): List<Pair<String, SyntaxNode>> {
        val result = mutableListOf<Pair<String, SyntaxNode>>()
        val stack = ArrayDeque(node.children)
        while (stack.isNotEmpty()) {
            val current = stack.removeLast()
            if (current.kind == "function_definition") {
                val name = declaratorName(current.field("declarator"), parsed)
                if (name != null) {
                    result.add(name to current)
                }
            } else {
                for (i in current.children.indices.reversed()) {
                    stack.addLast(current.children[i])
                }
            }
        }
        return result
    }

    // Follows nested declarators (pointer, function, ...) down to the identifier, at most 8 levels deep.
    private fun declaratorName(node: SyntaxNode?, parsed: ParsedSource): String? {
        var current: SyntaxNode? = node
        var depth = 0
        // If no identifier appears within 8 steps, or the chain runs out of declarator/name
        // fields, the result is null.
        while (current != null && depth < 8) {
            when (current.kind) {
                "identifier", "field_identifier" -> return parsed.text(current).orEmpty().trim()
            }
            // The declarator field is preferred over name. In int *add(int a), the chain is
            // pointer declarator, then function declarator, then the identifier "add".
            current = current.field("declarator") ?: current.field("name")
            depth++
        }
        return null
    }

    /**
     * Sources shorter than 4096 characters are returned whole.
     */
    private fun truncateSource(source: String): String =
        source.take(4096)

    /**
     * Requires at least two characters, and both ends must be the same quote type. "\"add\"" gives
     * add, "\"a'" gives null, and "\"\"" gives an empty string, which callers drop as blank.
     */
    private fun String.unquote(): String? {
        val trimmed = trim()
        if (trimmed.length < 2) {
            return null
        }
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\"")) || (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
            return trimmed.substring(1, trimmed.length - 1)
        }
        return null
    }

    /**
     * The code field is the node's first line with whitespace runs collapsed: "int   add(int a,\n
     * int b) {" becomes "int add(int a,".
     */
    private fun exportEnd(
        key: String,
        path: String,
        node: SyntaxNode,
        parsed: ParsedSource,
        via: String,
    ): BoundaryEnd =
        BoundaryEnd(
            kind = kind,
            role = "export",
            key = key,
            file = path,
            line = node.line,
            endLine = node.endLine(),
            code = parsed.text(node).orEmpty().lineSequence().firstOrNull().orEmpty().replace(Regex("\\s+"), " ").trim(),
            via = via,
        )

    /**
     * Built the same way as exportEnd; the only difference is the role "call".
     */
    private fun callEnd(
        key: String,
        path: String,
        node: SyntaxNode,
        parsed: ParsedSource,
        via: String,
    ): BoundaryEnd =
        BoundaryEnd(
            kind = kind,
            role = "call",
            key = key,
            file = path,
            line = node.line,
            endLine = node.endLine(),
            code = parsed.text(node).orEmpty().lineSequence().firstOrNull().orEmpty().replace(Regex("\\s+"), " ").trim(),
            via = via,
        )
}
