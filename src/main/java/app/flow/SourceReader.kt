package app.flow

import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterJavascript
import org.treesitter.TreeSitterKotlin
import org.treesitter.TreeSitterTypescript

/** A parsed source: its tree and the text of its nodes. */
class SourceReader(source: String, private val root: SyntaxNode) {
    private val bytes = source.toByteArray(Charsets.UTF_8)

    /** The source as UTF-8, the encoding of the nodes' byte offsets. */
    fun bytes(): ByteArray = bytes

    fun text(node: SyntaxNode): String =
        String(bytes, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    fun nodeText(node: SyntaxNode): String = text(node)

    fun textOf(node: SyntaxNode): String = text(node)

    fun tree(): SyntaxTree = SyntaxTree(root)
}

/** The nodes of one parsed source. */
class SyntaxTree(private val root: SyntaxNode) {
    /** Every node, the root first, in document order. */
    fun nodes(): Sequence<SyntaxNode> = sequenceOf(root) + root.childSequence()
}

/** Parses source text with the tree-sitter grammar of a [com.altatix.sourceparser.Language] id. */
object SourceReaderFactory {
    fun create(languageId: String, source: String): SourceReader {
        val parser = TSParser()
        parser.setLanguage(
            when (languageId) {
                "kotlin" -> TreeSitterKotlin()
                "typescript" -> TreeSitterTypescript()
                "javascript" -> TreeSitterJavascript()
                else -> throw IllegalArgumentException("No grammar for $languageId.")
            }
        )
        val root = parser.parseString(null, source).rootNode
        return SourceReader(source, wrap(root, null, null))
    }

    private fun wrap(node: TSNode, fieldName: String?, parent: SyntaxNode?): SyntaxNode {
        val start = node.startPoint
        val wrapped = SyntaxNode(
            node.type, !node.isNamed, node.isExtra, node.startByte, node.endByte,
            start.row + 1, start.column + 1, fieldName, parent,
        )
        for (i in 0 until node.childCount) {
            wrapped.add(wrap(node.getChild(i), node.getFieldNameForChild(i), wrapped))
        }
        return wrapped
    }
}
