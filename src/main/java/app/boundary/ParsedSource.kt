package app.boundary

/** A parsed file: its syntax tree and the text of each node, cut from the UTF-8 bytes. */
class ParsedSource internal constructor(
    private val bytes: ByteArray,
    val root: SyntaxNode,
) {
    val tree: SyntaxNode get() = root
    fun tree(): SyntaxNode = root
    fun rootNode(): SyntaxNode = root

    fun text(node: SyntaxNode): String = String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)
    fun textOf(node: SyntaxNode): String = text(node)
    fun nodeText(node: SyntaxNode): String = text(node)
}
