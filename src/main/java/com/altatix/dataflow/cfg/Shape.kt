package com.altatix.dataflow.cfg

import app.flow.Node

/**
 * Structured control-flow shape of a statement.
 */
sealed interface Shape {
    // sequences of statements, and the shape with no content
    data class Block(val statements: List<Node>) : Shape
    /**
     * Inside Shape, a bare Nothing names this object rather than kotlin.Nothing, because nested
     * names take precedence over default imports. Write kotlin.Nothing when the language type is
     * meant.
     */
    data object Nothing : Shape

    // true/false branches
    data class If(val condition: Node?, val then: Node?, val otherwise: Node?) : Shape

    // when / switch: a subject and its cases; [subjectVar] optionally names a variable bound to the subject.
    data class Switch(val subject: Node?, val cases: List<Case>, val fallsThrough: Boolean, val subjectVar: String? = null) : Shape
    /**
     * Case does not implement Shape. It only appears inside Switch.cases, so an exhaustive when
     * over Shape never needs a branch for it.
     */
    data class Case(val tests: List<Node>, val body: List<Node>, val isDefault: Boolean)

    /**
     * Loops.
     *
     * @param init      statements run once before the loop.
     * @param condition the loop condition, if any.
     * @param variables the loop variables of a for-in loop.
     * @param iterable  for `for-in`, the iterated expression.
     * @param body      the loop body.
     * @param update    statements run after each iteration.
     * @param bodyFirst the body runs before the condition is tested (do-while).
     */
    data class Loop(
        val init: List<Node>,
        val condition: Node?,
        val variables: List<String>,
        val iterable: Node?,
        val body: Node?,
        val update: List<Node>,
        val bodyFirst: Boolean,
    ) : Shape

    // try / catch / finally
    data class Try(val body: Node?, val catches: List<Catch>, val finally: Node?) : Shape
    /**
     * Catch is likewise not a Shape. It only appears inside Try.catches.
     */
    data class Catch(val name: String?, val body: Node?)

    // terminators
    data class Return(val value: Node?) : Shape
    data class Throw(val value: Node?) : Shape
    /** break / continue; [label] is the target label text when present. */
    data class Jump(val isBreak: Boolean, val label: String?) : Shape

    /**
     * A label adorning a [statement] (`label: <stmt>`).
     */
    data class Labeled(val label: String, val statement: Node?) : Shape

    /**
     * A bare `label:` with no statement attached.
     */
    data class LabelOnly(val label: String) : Shape

    // statements
    data class Declare(val names: List<String>, val value: Node?, val extraValues: List<Node?> = emptyList()) : Shape
    /**
     * Unlike the other variants' payloads, node is non-null, so an Expression always carries its
     * node.
     */
    data class Expression(val node: Node) : Shape
}
