/*
 * Turns source text into a tree of SyntaxNode copies held by a ParsedSource. parse picks a grammar
 * by language id and encodes the text to UTF-8. It feeds those bytes to a new TSParser through a
 * read callback, then copies the native tree depth-first with one cursor. An unknown id or a
 * failed parse gives null.
 */
package app.boundary

import java.util.concurrent.ConcurrentHashMap
import org.treesitter.TSInputEncoding
import org.treesitter.TSLanguage
import org.treesitter.TSParser
import org.treesitter.TSTreeCursor
import org.treesitter.TreeSitterC
import org.treesitter.TreeSitterCSharp
import org.treesitter.TreeSitterCpp
import org.treesitter.TreeSitterGo
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterPython
import org.treesitter.TreeSitterRust
import org.treesitter.TreeSitterTsx
import org.treesitter.TreeSitterTypescript

/** Parses source text with the tree-sitter grammar of a language id. */
object ParserRegistry {
    private val grammars: Map<String, () -> TSLanguage> =
        mapOf(
            "java" to ::TreeSitterJava,
            "go" to ::TreeSitterGo,
            "python" to ::TreeSitterPython,
            "javascript" to ::TreeSitterJavascript,
            "typescript" to ::TreeSitterTypescript,
            "tsx" to ::TreeSitterTsx,
            "kotlin" to ::TreeSitterKotlin,
            "c" to ::TreeSitterC,
            "cpp" to ::TreeSitterCpp,
            "rust" to ::TreeSitterRust,
            "csharp" to ::TreeSitterCSharp,
        )
    /**
     * Each grammar is built once per id and reused by later parses of that language.
     */
    private val languages = ConcurrentHashMap<String, TSLanguage>()

    /** The tree of [source], or null when no grammar has the id [languageId]. */
    fun parse(languageId: String, source: String): ParsedSource? {
        val grammar = grammars[languageId] ?: return null
        val language = languages.computeIfAbsent(languageId) { grammar() }
        val bytes = source.toByteArray(Charsets.UTF_8)
        val parser = TSParser()
        parser.setLanguage(language)
        // The callback copies up to one buffer from the byte offset; a count of 0 ends the input.
        // For 5000 bytes: offset 0 gives 4096, offset 4096 gives 904, offset 5000 gives 0.
        val tree =
            parser.parse(ByteArray(4096), null, { buffer, offset, _ ->
                val count = minOf(buffer.size, bytes.size - offset).coerceAtLeast(0)
                System.arraycopy(bytes, offset, buffer, 0, count)
                count
            }, TSInputEncoding.TSInputEncodingUTF8) ?: return null
        // Node offsets are byte offsets, so ParsedSource must cut text from these same UTF-8
        // bytes.
        return ParsedSource(bytes, copy(TSTreeCursor(tree.rootNode), null))
    }

    private fun copy(cursor: TSTreeCursor, parent: SyntaxNode?): SyntaxNode {
        val node = cursor.currentNode()
        // For example, a node from row 3 to row 5, column 0 gets endRow 4, so its endLine is 5.
        val end = node.endPoint
        // A node that ends at the start of a line ends on the line before.
        val endRow = if (end.column == 0 && end.row > node.startPoint.row) end.row - 1 else end.row
        val copied =
            SyntaxNode(
                node.type, cursor.currentFieldName(), node.isNamed, node.isExtra,
                node.startByte, node.endByte, node.startPoint.row, endRow, parent,
            )
        // Returning to the parent leaves the cursor on this node, so the caller's gotoNextSibling
        // continues from here.
        if (cursor.gotoFirstChild()) {
            do copied.childNodes += copy(cursor, copied) while (cursor.gotoNextSibling())
            cursor.gotoParent()
        }
        return copied
    }
}
