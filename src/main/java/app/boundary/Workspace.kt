package app.boundary

import com.altatix.client.response.SymbolResponse
import com.altatix.sourceparser.Language
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.readBytes

/** The one folder the program was started on; null when it was started on none. */
class Workspace(private val root: Path?) {
    class Status(val root: String, val snapshot: String?)

    class Index(val files: List<String>)

    /** The folder's files as they are now: paths relative to the folder, with `/`. */
    inner class Snapshot internal constructor(private val files: List<String>) {
        fun index(): Index = Index(files)

        fun read(file: String): ByteArray = folder().resolve(file).readBytes()

        /** The functions, methods and classes the syntax layer finds in [file]. */
        fun symbols(file: String): List<SymbolResponse> {
            val source = String(read(file), Charsets.UTF_8)
            val language =
                Language.fromPath(file) { source.take(4096) }?.id
                    ?: listOf(HttpCallExtractor(), GoClientCallScanner(), DotNetClientAdapter())
                        .firstNotNullOfOrNull { it.language(file) }
                    ?: return emptyList()
            val parsed = ParserRegistry.parse(language, source) ?: return emptyList()
            return parsed.root.walk().mapNotNull { node ->
                val callable = node.type in CALLABLE_TYPES
                if (!callable && node.type !in CLASS_TYPES) return@mapNotNull null
                val name = nameOf(node)?.let(parsed::text) ?: return@mapNotNull null
                SymbolResponse("$file#$name:${node.startLine()}", node.startLine(), node.endLine(), callable)
            }.toList()
        }
    }

    fun rootPath(): Path? = root

    /** The folder and an id of its files' state; throws [NoFolderException] when it is not there. */
    fun status(): Status {
        val files = listFiles()
        val digest = MessageDigest.getInstance("SHA-256")
        for (file in files) {
            val path = folder().resolve(file)
            digest.update("$file\u0000${Files.size(path)}\u0000${Files.getLastModifiedTime(path).toMillis()}\n".toByteArray())
        }
        return Status(folder().toString(), digest.digest().joinToString("") { "%02x".format(it) })
    }

    fun snapshot(): Snapshot = Snapshot(listFiles())

    private fun folder(): Path {
        val folder = root ?: throw NoFolderException("No folder is open.")
        if (!folder.isDirectory()) throw NoFolderException("The folder $folder is not there.")
        return folder
    }

    // Hidden files and folders are left out.
    private fun listFiles(): List<String> {
        val folder = folder()
        return Files.walk(folder).use { paths ->
            paths.filter { it.isRegularFile() }
                .map { folder.relativize(it).joinToString("/") }
                .filter { relative -> relative.split('/').none { it.startsWith('.') } }
                .sorted()
                .toList()
        }
    }

    private companion object {
        val CALLABLE_TYPES =
            setOf(
                "function_declaration", "method_declaration", "function_definition", "method_definition",
                "arrow_function", "function_expression", "function_item", "constructor_declaration",
                "local_function_statement",
            )
        val CLASS_TYPES =
            setOf(
                "class_declaration", "class_definition", "object_declaration", "interface_declaration",
                "class_specifier", "struct_specifier", "struct_item", "impl_item", "record_declaration",
            )

        /** The name node of a declaration: its name, a function value's variable, or a C declarator. */
        fun nameOf(node: SyntaxNode): SyntaxNode? =
            node.field("name")
                ?: node.findChild("simple_identifier")
                ?: generateSequence(node.field("declarator")) { it.field("declarator") }.lastOrNull()
                ?: node.findChild("type_identifier")
                ?: node.parent()?.takeIf { it.type == "variable_declarator" || it.type == "pair" }
                    ?.let { it.field("name") ?: it.field("key") }
    }
}
