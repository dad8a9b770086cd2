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

    /** Node kinds of the classes that own members. */
    val classTypes: Set<String>

    /** Every name from [listNames], each as its own single-element group. */
    fun collectNameGroups(node: SyntaxNode, reader: SourceReader): List<List<String>> =
        listNames(node, reader).map { listOf(it) }

    /** True when [node] is of a member or a class kind. */
    fun isDefinition(node: SyntaxNode): Boolean =
        node.type in memberTypes || node.type in classTypes

    /**
     * What the IR of the function [node] lowers: its expression body paired with true, or its
     * body paired with false; null when it has neither.
     */
    fun resolveTarget(node: SyntaxNode, reader: SourceReader): Pair<SyntaxNode, Boolean>?

    /** The name of the class [node], null when it has none. */
    fun classNameOf(node: SyntaxNode, reader: SourceReader): String?

    /** The field names of the class [node]. */
    fun fieldsOf(node: SyntaxNode, reader: SourceReader): Set<String>

    /** The [Shape] of [node]. */
    fun shapeOf(node: SyntaxNode, reader: SourceReader): Shape

    /** Lowers [node] to an [Expr]. */
    fun toExpr(node: SyntaxNode, reader: SourceReader): Expr

    /** Names found in [node]. */
    fun namesIn(node: SyntaxNode, reader: SourceReader): List<String>

    /** Names bound by [node]. */
    fun listNames(node: SyntaxNode, reader: SourceReader): List<String>
}
