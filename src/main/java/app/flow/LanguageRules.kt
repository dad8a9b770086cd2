package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

/**
 * Per-language facts about syntax-node kinds and their contents that the declaration
 * locator and the IR builder ask for.
 */
interface LanguageRules {
    /** Node kinds treated as member declarations. */
    val memberTypes: Set<String>

    /** Node kinds that hold a declaration's identifier. */
    val identifierTypes: Set<String>

    /** Every name from [listNames], each as its own single-element group. */
    fun collectNameGroups(node: SyntaxNode, t: SourceReader): List<List<String>> =
        listNames(node, t).map { listOf(it) }

    /** True when [node] is of a member or an identifier kind. */
    fun isDefinition(node: SyntaxNode): Boolean =
        node.type in memberTypes || node.type in identifierTypes

    /**
     * What the IR of the function [node] lowers: its expression body paired with true, or its
     * body paired with false; null when it has neither.
     */
    fun resolveTarget(node: SyntaxNode, t: SourceReader): Pair<SyntaxNode, Boolean>?

    /** The name read from an identifier node, null when it has none. */
    fun identifierOf(node: SyntaxNode, t: SourceReader): String?

    /** The modifiers recorded for [identifier]. */
    fun modifiersOf(identifier: SyntaxNode, t: SourceReader): Set<String>

    /** The [Shape] of [node]. */
    fun shapeOf(node: SyntaxNode, t: SourceReader): Shape

    /** Lowers [node] to an [Expr]. */
    fun toExpr(node: SyntaxNode, t: SourceReader): Expr

    /** Names found in [node]. */
    fun namesIn(node: SyntaxNode, t: SourceReader): List<String>

    /** Names bound by [node]. */
    fun listNames(node: SyntaxNode, t: SourceReader): List<String>
}
