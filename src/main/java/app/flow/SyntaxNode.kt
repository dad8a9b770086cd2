package app.flow

/** The same syntax node under the name the IR shapes use. */
typealias Node = SyntaxNode

/**
 * One node of a parsed tree. The whole tree is built once by [SourceReaderFactory], so a node is
 * always the same object and may be compared with `===`. Offsets are UTF-8 bytes; lines and
 * columns are 1-based.
 */
class SyntaxNode(
    val type: String,
    val isAnonymous: Boolean,
    private val extra: Boolean,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val startColumn: Int,
    val fieldName: String?,
    val parent: SyntaxNode?,
) {
    private val childList = mutableListOf<SyntaxNode>()
    val children: List<SyntaxNode> get() = childList

    fun type(): String = type
    fun children(): List<SyntaxNode> = children
    fun parent(): SyntaxNode? = parent
    fun startByte(): Int = startByte
    fun endByte(): Int = endByte
    fun fieldName(): String? = fieldName

    /** True for anonymous tokens (keywords, brackets, operators) and for extras such as comments. */
    fun isExtra(): Boolean = isAnonymous || extra

    /** The first child in the [field] field. */
    fun child(field: String): SyntaxNode? = children.firstOrNull { it.fieldName == field }
    fun childByField(field: String): SyntaxNode? = child(field)
    fun childrenByField(field: String): List<SyntaxNode> = children.filter { it.fieldName == field }

    /** The first child whose type is one of [types]. */
    fun findChild(vararg types: String): SyntaxNode? = children.firstOrNull { it.type in types }
    fun namedChildren(): List<SyntaxNode> = children.filter { !it.isAnonymous }

    /** Every node below this one, in document order. */
    fun childSequence(): Sequence<SyntaxNode> = children.asSequence().flatMap { sequenceOf(it) + it.childSequence() }

    /** This node, then each enclosing node up to the root. */
    fun selfAndAncestors(): Sequence<SyntaxNode> = generateSequence(this) { it.parent }

    internal fun add(child: SyntaxNode) {
        childList += child
    }
}
