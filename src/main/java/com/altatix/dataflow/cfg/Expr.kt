package com.altatix.dataflow.cfg

import ast.AstNode

/** A simplified expression grammar. */
sealed interface Expr {
    data class Name(val name: String) : Expr

    object ThisExpr : Expr {
        override fun toString(): String = "This"

        /**
         * A fixed hash keeps this object's hash code the same on every run instead of depending on
         * identity.
         */
        override fun hashCode(): Int = 380796385
    }

    /** Member access: `target.name`. */
    data class Member(
        val target: AstNode,
        val name: String
    ) : Expr

    /**
     * [index] may be null, so consumers must handle an index with no expression.
     */
    data class Index(
        val target: AstNode,
        val index: AstNode?
    ) : Expr

    /** A named call; [receiver] may be null. */
    data class Call(
        val name: String,
        val receiver: AstNode?,
        val args: List<Arg>
    ) : Expr

    /** A call argument, optionally named. */
    data class Arg(
        val name: String?,
        val value: AstNode
    )

    /** An assignment to [target]. */
    data class Assign(
        val target: AstNode,
        val value: AstNode?,
        val compound: Boolean
    ) : Expr

    /**
     * Holds only the target; unlike Assign it carries no value and no compound flag.
     */
    data class Update(
        val target: AstNode
    ) : Expr

    /** `{ params -> body }`. [body] may be null. */
    data class Lambda(
        val params: List<String>,
        val body: AstNode?
    ) : Expr

    /** A branching expression where the value depends on which arm runs. */
    data class Choice(
        val conditions: List<AstNode>,
        val branches: List<AstNode>
    ) : Expr

    /** `left && right` / `left || right` — [right] may not execute (short-circuit). */
    data class ShortCircuit(
        val left: AstNode,
        val right: AstNode
    ) : Expr

    /**
     * [value] may be null.
     */
    data class Return(
        val value: AstNode?
    ) : Expr

    /** A destructuring pattern with per-slot default initializers. */
    data class Pattern(
        val names: List<String>,
        val defaults: List<AstNode>
    ) : Expr

    /** An ordered chain of suffixes applied to a [base] expression (e.g. `a.b(c).d`). */
    data class Chain(
        val base: AstNode,
        val suffixes: List<Suffix>
    ) : Expr

    /**
     * Suffixes carry no target: each applies to the result of the base and all earlier suffixes,
     * in list order.
     */
    sealed interface Suffix {
        data class Member(
            val name: String
        ) : Suffix

        data class Index(
            val node: AstNode?
        ) : Suffix

        data class Call(
            val args: List<Arg>
        ) : Suffix
    }

    /** Constant expression. */
    object ConstantExpr : Expr {
        override fun toString(): String = "Constant"

        /**
         * A fixed hash keeps this object's hash code the same on every run instead of depending on
         * identity.
         */
        override fun hashCode(): Int = -257640089
    }

    /** Catch-all that keeps its children. */
    data class Other(
        val children: List<AstNode>
    ) : Expr
}
