package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape
import com.altatix.dataflow.ir.Argument
import com.altatix.dataflow.ir.Call
import com.altatix.dataflow.ir.FunctionIr
import com.altatix.dataflow.ir.Step

/**
 * Lowers one function to a [FunctionIr] through the [rules] of its language: statements by their
 * [Shape], expressions by their [Expr]. [owner] and [fields] are the enclosing class and its
 * fields; a bare name that is a field and no local or parameter is read as `this.name`.
 */
class FunctionIrBuilder(
    private val rules: LanguageRules,
    private val reader: SourceReader,
    private val owner: String?,
    private val fields: Set<String>,
) {
    /** A step while it is built; a null [kind] is a junction, a point with no step of its own. */
    private class Draft(val kind: Step.Kind?, val line: Int, val reads: List<String>, val writes: List<String>, val calls: List<Call>) {
        val next = mutableListOf<Int>()
    }

    /** What one step gathers until it is emitted from [preds]; [log] keeps every read, for capturing. */
    private class Acc(var preds: List<Int>, val line: Int) {
        val reads = mutableListOf<String>()
        val writes = mutableListOf<String>()
        val calls = mutableListOf<Call>()
        val lambdas = mutableListOf<Expr.Lambda>()
        val log = mutableListOf<String>()

        fun read(name: String) {
            reads += name
            log += name
        }

        fun isEmpty() = reads.isEmpty() && writes.isEmpty() && calls.isEmpty()
    }

    private enum class Target { LOOP, SWITCH, LABEL }

    /** A statement that break (and, for a loop, continue) may leave. */
    private class Frame(val label: String?, val target: Target) {
        val breaks = mutableListOf<Int>()
        val continues = mutableListOf<Int>()
    }

    private val drafts = mutableListOf<Draft>()
    private var frames = mutableListOf<Frame>()
    private var locals = emptySet<String>()
    /** Where a return goes: null for EXIT, else the ends of the lambda being lowered. */
    private var returns: MutableList<Int>? = null
    /** How many enclosing trys have catches; a throw inside one goes to them, not to EXIT. */
    private var catchDepth = 0

    fun build(node: SyntaxNode, path: String, qualifiedName: String, sourceText: String): FunctionIr {
        val parameters = rules.collectNameGroups(node, reader)
        locals = parameters.flatten().toSet()
        add(Step.Kind.ENTRY, 0, emptyList(), parameters.flatten(), emptyList(), emptyList())
        add(Step.Kind.EXIT, 0, emptyList(), emptyList(), emptyList(), emptyList())
        val target = rules.resolveTarget(node, reader)
        if (target == null) {
            link(ENTRY, EXIT)
        } else {
            locals = locals + localsOf(target.first)
            if (target.second) {
                returnOf(target.first, Acc(listOf(ENTRY), target.first.startLine))
            } else {
                stmt(target.first, listOf(ENTRY)).forEach { link(it, EXIT) }
            }
        }
        val lines = sourceText.lines()
        val real = drafts.indices.filter { drafts[it].kind != null }
        val index = real.withIndex().associate { (i, d) -> d to i }
        val steps = real.map { i ->
            val d = drafts[i]
            val text = if (d.line > 0) lines.getOrNull(d.line - 1).orEmpty().trim() else ""
            val next = d.next.flatMap { stepsFrom(it, mutableSetOf()) }.distinct().map { index.getValue(it) }
            Step(d.kind!!, d.line, text, d.reads, d.writes, d.calls, next)
        }
        return FunctionIr(path, qualifiedName, owner, fields, parameters, steps)
    }

    /** The real steps that [i] stands for: itself, or what a junction leads to. */
    private fun stepsFrom(i: Int, seen: MutableSet<Int>): List<Int> = when {
        drafts[i].kind != null -> listOf(i)
        !seen.add(i) -> emptyList()
        else -> drafts[i].next.flatMap { stepsFrom(it, seen) }
    }

    private fun add(kind: Step.Kind?, line: Int, reads: List<String>, writes: List<String>, calls: List<Call>, preds: List<Int>): Int {
        drafts += Draft(kind, line, reads, writes, calls)
        preds.forEach { link(it, drafts.lastIndex) }
        return drafts.lastIndex
    }

    private fun link(from: Int, to: Int) {
        if (to !in drafts[from].next) drafts[from].next += to
    }

    /** Emits what [acc] gathered as one step, then the paths of the lambdas it made; [acc] goes on after them. */
    private fun emit(acc: Acc, kind: Step.Kind): Int {
        val i = add(kind, acc.line, acc.reads.distinct(), acc.writes.distinct(), acc.calls.toList(), acc.preds)
        acc.reads.clear()
        acc.writes.clear()
        acc.calls.clear()
        acc.preds = listOf(i)
        lambdaPaths(acc)
        return i
    }

    /** An EVAL of what [acc] gathered, none when it reads, writes and calls nothing; the ends after it. */
    private fun finish(acc: Acc): List<Int> {
        if (acc.isEmpty()) lambdaPaths(acc) else emit(acc, Step.Kind.EVAL)
        return acc.preds
    }

    private fun lambdaPaths(acc: Acc) {
        val from = acc.preds
        acc.preds = (from + acc.lambdas.flatMap { lambda(it, acc.line, from) }).distinct()
        acc.lambdas.clear()
    }

    private fun toReturn(ends: List<Int>) {
        returns?.addAll(ends) ?: ends.forEach { link(it, EXIT) }
    }

    /** A RETURN of [value] after what [acc] gathered; nothing follows it. */
    private fun returnOf(value: SyntaxNode?, acc: Acc): List<Int> {
        expr(value, acc)
        emit(acc, Step.Kind.RETURN)
        toReturn(acc.preds)
        acc.preds = emptyList()
        return emptyList()
    }

    // Statements

    private fun stmt(node: SyntaxNode?, preds: List<Int>, label: String? = null): List<Int> =
        if (node == null) preds else lower(node, rules.shapeOf(node, reader), preds, label)

    private fun block(statements: List<SyntaxNode>, preds: List<Int>): List<Int> {
        var ends = preds
        var label: String? = null
        for (node in statements.filterNot { it.isExtra() }) {
            val shape = rules.shapeOf(node, reader)
            if (shape is Shape.LabelOnly) {
                label = shape.label
            } else {
                ends = lower(node, shape, ends, label)
                label = null
            }
        }
        return ends
    }

    private fun lower(node: SyntaxNode, shape: Shape, preds: List<Int>, label: String?): List<Int> {
        if (label != null && shape !is Shape.Loop && shape !is Shape.Switch) {
            val frame = Frame(label, Target.LABEL)
            frames += frame
            val ends = lower(node, shape, preds, null)
            frames.removeAt(frames.lastIndex)
            return (ends + frame.breaks).distinct()
        }
        return when (shape) {
            is Shape.Block -> block(shape.statements, preds)
            Shape.Nothing, is Shape.LabelOnly -> preds
            is Shape.Expression -> Acc(preds, node.startLine).let { expr(shape.node, it); finish(it) }
            is Shape.Declare -> {
                val acc = Acc(preds, node.startLine)
                expr(shape.value, acc)
                shape.extraValues.forEach { expr(it, acc) }
                acc.writes += shape.names.map(::resolve)
                finish(acc)
            }
            is Shape.If -> {
                val acc = Acc(preds, (shape.condition ?: node).startLine)
                expr(shape.condition, acc)
                emit(acc, Step.Kind.BRANCH)
                (stmt(shape.then, acc.preds) + stmt(shape.otherwise, acc.preds)).distinct()
            }
            is Shape.Loop -> loop(shape, node, preds, label)
            is Shape.Switch -> switch(shape, node, preds, label)
            is Shape.Try -> tryCatch(shape, preds)
            is Shape.Return -> returnOf(shape.value, Acc(preds, node.startLine))
            is Shape.Throw -> {
                val acc = Acc(preds, node.startLine)
                expr(shape.value, acc)
                emit(acc, Step.Kind.THROW)
                // Inside a try with catches every step already leads to them.
                if (catchDepth == 0) acc.preds.forEach { link(it, EXIT) }
                emptyList()
            }
            is Shape.Jump -> {
                val frame = frames.lastOrNull {
                    when {
                        shape.label != null -> it.label == shape.label && (shape.isBreak || it.target == Target.LOOP)
                        shape.isBreak -> it.target != Target.LABEL
                        else -> it.target == Target.LOOP
                    }
                }
                (if (shape.isBreak) frame?.breaks else frame?.continues)?.addAll(preds)
                emptyList()
            }
            is Shape.Labeled -> stmt(shape.statement, preds, shape.label)
        }
    }

    private fun loop(shape: Shape.Loop, node: SyntaxNode, preds: List<Int>, label: String?): List<Int> {
        val entry = block(shape.init, preds)
        val frame = Frame(label, Target.LOOP)
        frames += frame
        val acc = Acc(emptyList(), (shape.condition ?: shape.iterable ?: node).startLine)
        // The head reads the condition or the iterable and writes the loop variables.
        fun head(from: List<Int>): Int {
            acc.preds = from
            expr(shape.condition, acc)
            expr(shape.iterable, acc)
            acc.writes += shape.variables.map(::resolve)
            return emit(acc, Step.Kind.BRANCH)
        }
        if (shape.bodyFirst) {
            val top = add(null, 0, emptyList(), emptyList(), emptyList(), entry)
            val bodyEnds = stmt(shape.body, listOf(top))
            link(head(bodyEnds + frame.continues), top)
        } else {
            val h = head(entry)
            val bodyEnds = stmt(shape.body, acc.preds)
            block(shape.update, bodyEnds + frame.continues).forEach { link(it, h) }
        }
        frames.removeAt(frames.lastIndex)
        return (acc.preds + frame.breaks).distinct()
    }

    private fun switch(shape: Shape.Switch, node: SyntaxNode, preds: List<Int>, label: String?): List<Int> {
        var from = preds
        if (shape.subject != null || shape.subjectVar != null) {
            val acc = Acc(preds, (shape.subject ?: node).startLine)
            expr(shape.subject, acc)
            shape.subjectVar?.let { acc.writes += resolve(it) }
            emit(acc, Step.Kind.BRANCH)
            from = acc.preds
        }
        // Only a switch whose cases fall through is left by break; a Kotlin `when` is not.
        val frame = Frame(label, Target.SWITCH).takeIf { shape.fallsThrough }?.also { frames += it }
        val entries = shape.cases.map { case ->
            if (case.isDefault) {
                null
            } else {
                val acc = Acc(from, (case.tests.firstOrNull() ?: node).startLine)
                case.tests.forEach { expr(it, acc) }
                emit(acc, Step.Kind.BRANCH)
                from = acc.preds
                acc.preds
            }
        }
        val exits = mutableListOf<Int>()
        var fall = emptyList<Int>()
        shape.cases.forEachIndexed { i, case ->
            val ends = block(case.body, (entries[i] ?: from) + fall)
            if (shape.fallsThrough) fall = ends else exits += ends
        }
        exits += fall
        if (shape.cases.none { it.isDefault }) exits += from
        frame?.let {
            frames.removeAt(frames.lastIndex)
            exits += it.breaks
        }
        return exits.distinct()
    }

    private fun tryCatch(shape: Shape.Try, preds: List<Int>): List<Int> {
        val first = drafts.size
        if (shape.catches.isNotEmpty()) catchDepth++
        val ends = stmt(shape.body, preds).toMutableList()
        if (shape.catches.isNotEmpty()) catchDepth--
        // Each catch may be entered from every step of the body.
        val bodySteps = (first until drafts.size).filter { drafts[it].kind != null }.ifEmpty { preds }
        for (catch in shape.catches) {
            val acc = Acc(bodySteps, catch.body?.startLine ?: 0)
            catch.name?.let { acc.writes += resolve(it) }
            ends += stmt(catch.body, finish(acc))
        }
        return stmt(shape.finally, ends.distinct())
    }

    /** A lambda's path from [from]: an EVAL writing its params, then its body, with its own names in scope. */
    private fun lambda(lambda: Expr.Lambda, line: Int, from: List<Int>): List<Int> {
        val saved = Triple(locals, returns, frames)
        locals = locals + lambda.params + localsOf(lambda.body)
        val ends = mutableListOf<Int>()
        returns = ends
        frames = mutableListOf()
        val acc = Acc(from, lambda.body?.startLine ?: line)
        acc.writes += lambda.params
        emit(acc, Step.Kind.EVAL)
        ends += stmt(lambda.body, acc.preds)
        locals = saved.first
        returns = saved.second
        frames = saved.third
        return ends
    }

    // Expressions

    private fun expr(node: SyntaxNode?, acc: Acc) {
        if (node == null) return
        when (val e = rules.toExpr(node, reader)) {
            is Expr.Name -> acc.read(resolve(e.name))
            Expr.ThisExpr -> acc.read("this")
            Expr.ConstantExpr -> Unit
            is Expr.Member -> pathOf(e)?.let(acc::read) ?: expr(e.target, acc)
            is Expr.Index -> {
                expr(e.target, acc)
                expr(e.index, acc)
            }
            is Expr.Call -> {
                val receiver = e.receiver?.let { capture(acc) { expr(it, acc) } }.orEmpty()
                acc.calls += Call(e.name, receiver, arguments(e.args, acc))
            }
            is Expr.Chain -> chain(e, acc, write = false)
            is Expr.Assign -> {
                if (e.compound) expr(e.target, acc)
                expr(e.value, acc)
                write(e.target, acc)
            }
            is Expr.Update -> {
                expr(e.target, acc)
                write(e.target, acc)
            }
            is Expr.Pattern -> write(node, acc)
            is Expr.Lambda -> acc.lambdas += e
            is Expr.Choice -> {
                e.conditions.forEach { expr(it, acc) }
                emit(acc, Step.Kind.BRANCH)
                val from = acc.preds
                val ends = e.branches.flatMap { branch(it, from, acc) }
                // With no more branches than conditions there is no else, so none may be taken.
                acc.preds = (ends + if (e.branches.size <= e.conditions.size) from else emptyList()).distinct()
            }
            is Expr.ShortCircuit -> {
                expr(e.left, acc)
                emit(acc, Step.Kind.BRANCH)
                val from = acc.preds
                acc.preds = (from + branch(e.right, from, acc)).distinct()
            }
            is Expr.Return -> returnOf(e.value, acc)
            is Expr.Other -> e.children.forEach { expr(it, acc) }
        }
    }

    /**
     * One path of a Choice or ShortCircuit from [from]: its statements, then its value. A value that
     * only reads is read by the step of [acc] that uses it; one that calls or writes is a step of
     * its own.
     */
    private fun branch(node: SyntaxNode, from: List<Int>, acc: Acc): List<Int> {
        val shape = rules.shapeOf(node, reader)
        val items = if (shape is Shape.Block) shape.statements.filterNot { it.isExtra() } else listOf(node)
        val last = items.lastOrNull() ?: return from
        val preds = block(items.dropLast(1), from)
        val lastShape = if (last === node) shape else rules.shapeOf(last, reader)
        if (lastShape !is Shape.Expression) return lower(last, lastShape, preds, null)
        val value = Acc(preds, last.startLine)
        expr(lastShape.node, value)
        if (value.writes.isNotEmpty() || value.calls.isNotEmpty()) return finish(value)
        value.reads.forEach(acc::read)
        acc.lambdas += value.lambdas
        return value.preds
    }

    private fun write(node: SyntaxNode, acc: Acc) {
        when (val e = rules.toExpr(node, reader)) {
            is Expr.Pattern -> {
                e.defaults.forEach { expr(it, acc) }
                acc.writes += e.names.map(::resolve)
            }
            is Expr.Index -> {
                expr(e.index, acc)
                path(e.target)?.let { acc.writes += it } ?: expr(e.target, acc)
            }
            is Expr.Chain -> chain(e, acc, write = true)
            else -> path(node)?.let { acc.writes += it } ?: expr(node, acc)
        }
    }

    /** The base, then each suffix; a call suffix is named by the member before it. */
    private fun chain(e: Expr.Chain, acc: Acc, write: Boolean) {
        var path = path(e.base)
        if (path == null) expr(e.base, acc)
        var receiver: String? = null
        var member: String? = path
        for (suffix in e.suffixes) {
            when (suffix) {
                is Expr.Suffix.Member -> {
                    receiver = path
                    member = suffix.name
                    path = path?.let { "$it.${suffix.name}" }
                }
                is Expr.Suffix.Call -> {
                    receiver?.let(acc::read)
                    acc.calls += Call(member.orEmpty(), listOfNotNull(receiver), arguments(suffix.args, acc))
                    path = null
                    receiver = null
                    member = null
                }
                is Expr.Suffix.Index -> {
                    path?.let(acc::read)
                    expr(suffix.node, acc)
                    path = null
                    receiver = null
                    member = null
                }
            }
        }
        path?.let { if (write) acc.writes += it else acc.read(it) }
    }

    private fun arguments(args: List<Expr.Arg>, acc: Acc): List<Argument> =
        args.map { arg -> Argument(arg.name, capture(acc) { expr(arg.value, acc) }) }

    private fun capture(acc: Acc, lower: () -> Unit): List<String> {
        val start = acc.log.size
        lower()
        return acc.log.drop(start).distinct()
    }

    /** `this`, a name, or a member on one of them as a path; null for anything else. */
    private fun path(node: SyntaxNode): String? = pathOf(rules.toExpr(node, reader))

    private fun pathOf(e: Expr): String? = when (e) {
        is Expr.Name -> resolve(e.name)
        Expr.ThisExpr -> "this"
        is Expr.Member -> path(e.target)?.let { "$it.${e.name}" }
        else -> null
    }

    private fun resolve(name: String): String = if (name !in locals && name in fields) "this.$name" else name

    /** The names declared under [node], not looking inside nested definitions. */
    private fun localsOf(node: SyntaxNode?): Set<String> {
        val names = mutableSetOf<String>()
        fun visit(n: SyntaxNode) {
            names += rules.namesIn(n, reader)
            n.children.filterNot(rules::isDefinition).forEach(::visit)
        }
        node?.let(::visit)
        return names
    }

    private companion object {
        const val ENTRY = 0
        const val EXIT = 1
    }
}
