package app.boundary

/**
 * One node of a parsed file's syntax tree, copied out of tree-sitter together with its children,
 * so it outlives the native tree. Lines are one-based, as everywhere in this program.
 */
class SyntaxNode internal constructor(
    val type: String,
    /** The field name this node stands under in its parent, if any. */
    internal val fieldName: String?,
    val isNamed: Boolean,
    val isExtra: Boolean,
    internal val startByte: Int,
    internal val endByte: Int,
    private val startRow: Int,
    private val endRow: Int,
    private val parent: SyntaxNode?,
) {
    internal val childNodes = ArrayList<SyntaxNode>()

    fun type(): String = type
    val kind: String get() = type
    fun kind(): String = type

    /** Every child, named or not. */
    val children: List<SyntaxNode> get() = childNodes
    fun children(): List<SyntaxNode> = childNodes
    val childList: List<SyntaxNode> get() = childNodes
    fun childList(): List<SyntaxNode> = childNodes

    /** The child under the field [name]. */
    fun field(name: String): SyntaxNode? = childNodes.firstOrNull { it.fieldName == name }
    fun child(name: String): SyntaxNode? = field(name)
    fun fields(name: String): List<SyntaxNode> = childNodes.filter { it.fieldName == name }

    /** The first child of node type [type]. */
    fun findChild(type: String): SyntaxNode? = childNodes.firstOrNull { it.type == type }

    fun parent(): SyntaxNode? = parent

    /** The enclosing nodes, nearest first. */
    fun ancestors(): Sequence<SyntaxNode> = generateSequence(parent) { it.parent }

    /** This node and its whole subtree, in source order. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        val stack = ArrayDeque(listOf(this@SyntaxNode))
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            yield(node)
            for (i in node.childNodes.indices.reversed()) stack.addLast(node.childNodes[i])
        }
    }
    fun nodes(): Sequence<SyntaxNode> = walk()
    fun allNodes(): Sequence<SyntaxNode> = walk()
    fun descendants(): Sequence<SyntaxNode> = walk().drop(1)

    fun startLine(): Int = startRow + 1
    fun endLine(): Int = endRow + 1
    val line: Int get() = startLine()
}
