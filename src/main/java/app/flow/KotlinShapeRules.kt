/*
 * Maps Kotlin syntax-tree nodes, identified by their type-name strings, onto the control-flow
 * Shape and expression Expr forms used by a dataflow analysis. shapeOf turns statements into
 * blocks, branches, loops, try, jumps and declarations. toExpr breaks an expression into names,
 * members, calls, assignments and lambdas. Further hooks report definitions, parameter names,
 * class names, fields and the names bound by a node. Both main mappings keep their results as
 * child nodes rather than converting them, so callers recurse through shapeOf or toExpr
 * themselves. Several helpers read raw source bytes between child nodes to recover operators or
 * the `=` tokens the tree leaves anonymous.
 */
package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

/** Shape and expression rules for Kotlin syntax trees, keyed by node type name. */
object KotlinShapeRules : LanguageRules {
    /**
     * Node kinds that open a callable body; they are exposed as memberTypes.
     */
    private val functionKinds = setOf(
        "function_declaration", "secondary_constructor", "anonymous_function",
    )
    /**
     * Node kinds treated as class-like scopes, exposed as classTypes; fieldsOf and classNameOf
     * also recurse through companion_object.
     */
    private val classKinds = setOf("class_declaration", "object_declaration", "companion_object")
    /**
     * Node kinds whose children shapeOf lays out as a sequential block.
     */
    private val blockKinds = setOf("statements", "control_structure_body", "block", "function_body")

    // Type and modifier nodes; they are never reads.
    private val typeKinds = setOf(
        "user_type", "nullable_type", "type_identifier", "function_type",
        "type_arguments", "type_constraints", "type_parameters", "modifiers", "annotation",
    )
    /**
     * Node kinds that toExpr turns into ConstantExpr, so they never count as reads; comments and
     * labels are included so they contribute no names.
     */
    private val literalKinds = setOf(
        "integer_literal", "long_literal", "real_literal", "hex_literal", "bin_literal",
        "boolean_literal", "null_literal", "character_literal", "unsigned_literal",
        "string_content", "line_comment", "multiline_comment", "label",
    )

    /**
     * Computed on each access, though both return the same immutable set every time.
     */
    override val memberTypes: Set<String> get() = functionKinds
    override val classTypes: Set<String> get() = classKinds

    /**
     * Lambdas and object literals count as definitions too, although they are not listed in
     * memberTypes or classTypes.
     */
    override fun isDefinition(node: SyntaxNode) =
        node.type in memberTypes || node.type in classTypes ||
            node.type == "lambda_literal" || node.type == "object_literal"

    /**
     * Returns the parameter names in declaration order; a parameter without a simple_identifier is
     * skipped rather than failing. For `fun f(a: Int, b: String)` the result is [a, b].
     */
    override fun listNames(node: SyntaxNode, reader: SourceReader): List<String> =
        (node.findChild("function_value_parameters")?.children.orEmpty())
            .filter { it.type == "parameter" }
            .mapNotNull { it.findChild("simple_identifier")?.let(reader::nodeText) }

    /**
     * For an expression-bodied member (`fun f(): Int = expr`), the expression
     * itself paired with `true`; otherwise the body paired with `false`.
     * Without a body, a constructor's delegation call is used.
     */
    override fun resolveTarget(node: SyntaxNode, reader: SourceReader): Pair<SyntaxNode, Boolean>? {
        // A body may be a function_body or a block; a secondary constructor without one falls back
        // to its delegation call, and anything else returns null.
        val body = node.findChild("function_body", "block")
        if (body == null) return node.findChild("constructor_delegation_call")?.let { it to false }
        // A body with no named child, such as `{}`, is returned as a braced body.
        val firstNamed = body.children.firstOrNull { !it.isAnonymous } ?: return body to false
        // The body counts as braced if its first named child is a statements list or its text
        // opens with `{`. In `fun f() = x + 1` the text starts with `=`, so the additive
        // expression comes back paired with true.
        val bracedBlock = firstNamed.type == "statements" ||
            reader.nodeText(body).trimStart().startsWith("{")
        return if (bracedBlock) body to false else firstNamed to true
    }

    override fun classNameOf(node: SyntaxNode, reader: SourceReader): String? =
        if (node.type == "companion_object") {
            // For a companion object, the name comes from a class-kind named child and is resolved
            // through the same method.
            node.namedChildren().firstOrNull { it.type in classTypes }
                ?.let { classNameOf(it, reader) }
        } else {
            // Otherwise the name is the first type_identifier child, or null when there is none,
            // as with some anonymous objects.
            node.findChild("type_identifier")?.let(reader::nodeText)
        }

    /** Property names of a class: `val`/`var` constructor parameters, the
     * property declarations in its body and those of its companion object. */
    override fun fieldsOf(node: SyntaxNode, reader: SourceReader): Set<String> {
        // For `class P(val a: Int, b: Int) { var c = 0 }` the result is {a, c}; b has no
        // binding_pattern_kind, so it is only a parameter.
        val names = mutableSetOf<String>()
        node.findChild("primary_constructor")?.let { ctor ->
            ctor.children
                .filter { it.type == "class_parameter" && it.findChild("binding_pattern_kind") != null }
                .forEach { p -> p.findChild("simple_identifier")?.let { names += reader.nodeText(it) } }
        }
        // Enum bodies are searched as well, so properties declared in an enum class are also
        // found.
        val body = node.findChild("class_body", "enum_class_body")
        body?.children?.filter { it.type == "property_declaration" }
            ?.forEach { names += collectNames(it, reader) }
        // The recursion on a companion object merges its properties into the same set; duplicate
        // names collapse.
        body?.children?.filter { it.type == "companion_object" }
            ?.forEach { names += fieldsOf(it, reader) }
        return names
    }

    /**
     * Maps one statement-level node to its control-flow shape; any kind not listed falls through
     * to a plain Expression.
     */
    override fun shapeOf(node: SyntaxNode, reader: SourceReader): Shape = when (node.type) {
        in blockKinds -> {
            // Brace tokens are dropped and one nested statements list is flattened, so `{ a; b }`
            // yields [a, b] and not a single wrapper node.
            val stmts = node.children.filter { it.type != "{" && it.type != "}" }
                .flatMap { if (it.type == "statements") it.children else listOf(it) }
            Shape.Block(stmts)
        }

        "if_expression" -> Shape.If(
            condition = node.childByField("condition") ?: node.children.firstOrNull { !it.isAnonymous },
            then = ifBody(node, "consequence", afterElse = false),
            otherwise = ifBody(node, "alternative", afterElse = true),
        )

        "when_expression" -> {
            // A `when (val x = f())` subject both binds x and is evaluated. The bound name goes
            // into the Switch, and the subject value becomes the last named, non-type child other
            // than the declaration.
            val subject = node.findChild("when_subject")
            val subjectDecl = subject?.children?.firstOrNull { it.type == "variable_declaration" }
            val name = subjectDecl?.let { collectNames(it, reader).firstOrNull() }
            val subjectValue = if (subjectDecl != null) {
                subject?.children?.lastOrNull { it !== subjectDecl && !it.isAnonymous && it.type !in typeKinds }
            } else subject
            val cases = node.children.filter { it.type == "when_entry" }.map { entry ->
                val labels = entry.children.filter { it.type == "when_condition" }
                // An entry with no when_condition is the `else` branch, so the third argument
                // marks it as the default case.
                Shape.Case(labels, listOfNotNull(entry.findChild("control_structure_body")), labels.isEmpty())
            }
            Shape.Switch(subjectValue, cases, false, name)
        }

        "for_statement" -> {
            // The loop variable may be a single name or a destructuring such as `(k, v)`; both
            // yield their names through collectNames.
            val decl = node.children.firstOrNull {
                it.type == "variable_declaration" || it.type == "multi_variable_declaration"
            }
            val names = decl?.let { collectNames(it, reader) } ?: emptyList()
            // The iterated expression is the first named child that is not the declaration, the
            // body, a type or a label. In `for (i in 0 until n)` that is the `0 until n`
            // expression.
            val range = node.children.firstOrNull {
                it !== decl && !it.isAnonymous && it.type != "control_structure_body" &&
                    it.type !in typeKinds && it.type != "label"
            }
            Shape.Loop(
                emptyList(), null, names, range,
                node.findChild("control_structure_body"), emptyList(), false,
            )
        }

        "while_statement" -> Shape.Loop(
            emptyList(),
            node.children.firstOrNull { !it.isAnonymous && it.type != "control_structure_body" },
            emptyList(),
            null,
            node.findChild("control_structure_body"),
            emptyList(),
            false,
        )

        // The condition follows the body and is tested after it.
        "do_while_statement" -> Shape.Loop(
            emptyList(),
            node.children.lastOrNull { !it.isAnonymous && it.type != "control_structure_body" },
            emptyList(),
            null,
            node.findChild("control_structure_body"),
            emptyList(),
            true,
        )

        "try_expression" -> {
            val block = node.children.firstOrNull { it.type == "statements" || it.type == "block" }
            val catches = node.children.filter { it.type == "catch_block" }.map {
                Shape.Catch(it.findChild("simple_identifier")?.let(reader::nodeText), it.findChild("statements", "block"))
            }
            val fin = node.findChild("finally_block")
                ?.let { it.findChild("statements", "block") ?: it }
            Shape.Try(block, catches, fin)
        }

        "jump_expression" -> {
            // Jump kinds share one node type, so the keyword is read from the source text; a label
            // such as `@outer` is stripped of its `@` signs to give "outer".
            val text = reader.nodeText(node).trimStart()
            val label = node.findChild("label")?.let { reader.nodeText(it).trim().trimStart('@').trimEnd('@') }
            when {
                // The returned value skips any label child, so `return@f x` yields x, and a bare
                // `return` yields null.
                text.startsWith("return") -> Shape.Return(node.children.firstOrNull { it.type != "label" && !it.isAnonymous })
                // The first named child of a throw is the thrown expression.
                text.startsWith("throw") -> Shape.Throw(node.children.firstOrNull { !it.isAnonymous })
                text.startsWith("break") -> Shape.Jump(true, label)
                text.startsWith("continue") -> Shape.Jump(false, label)
                else -> Shape.Expression(node)
            }
        }

        "label" -> Shape.LabelOnly(reader.nodeText(node).trim().trimEnd('@'))

        "property_declaration" -> {
            // A delegated property (`by lazy { ... }`) uses the delegate's expression as its
            // initializer.
            val delegate = node.findChild("property_delegate")
            // Without a delegate, the initializer is the last named child outside the excluded
            // kinds and without a field name. It is kept only when an `=` follows the names, so a
            // getter-only property gets null.
            val initializer = delegate?.children?.firstOrNull { !it.isAnonymous }
                ?: node.children.lastOrNull {
                    !it.isAnonymous && it.type !in setOf(
                        "binding_pattern_kind", "variable_declaration", "multi_variable_declaration",
                        "modifiers", "property_delegate", "getter", "setter",
                    ) && it.type !in typeKinds && it.fieldName == null
                }?.takeIf { hasInitializer(node, reader) }
            Shape.Declare(collectNames(node, reader), initializer)
        }

        "class_declaration", "object_declaration", "function_declaration",
        "type_alias", "import_list", "package_header",
        "line_comment", "multiline_comment",
            -> Shape.Nothing

        else -> Shape.Expression(node)
    }

    /**
     * A branch of an `if`: its [field], else the control_structure_body before the `else` token, or
     * after it when [afterElse].
     */
    private fun ifBody(node: SyntaxNode, field: String, afterElse: Boolean): SyntaxNode? {
        // Without an `else` token the start defaults to Int.MAX_VALUE. No body then lies after it,
        // so the alternative stays null and the first body serves as the consequence.
        val elseStart = node.findChild("else")?.startByte ?: Int.MAX_VALUE
        return node.childByField(field) ?: node.children
            .firstOrNull { it.type == "control_structure_body" && (it.startByte > elseStart) == afterElse }
    }

    /** Whether a declaration has an initializer (`= ...` after its names). */
    private fun hasInitializer(node: SyntaxNode, reader: SourceReader): Boolean {
        // The last variable declaration is used, so for `val (a, b) = p` the text checked is what
        // follows the destructuring.
        val varDecl = node.children.lastOrNull {
            it.type == "variable_declaration" || it.type == "multi_variable_declaration"
        } ?: return false
        val between = String(
            reader.bytes(), varDecl.endByte,
            (node.endByte - varDecl.endByte).coerceAtLeast(0), Charsets.UTF_8
        )
        return stripComments(between).startsWith("=")
    }

    private fun stripComments(text: String): String {
        val sb = StringBuilder(text.length)
        var i = 0
        while (i < text.length) {
            when {
                i + 1 < text.length && text[i] == '/' && text[i + 1] == '*' -> {
                    val end = text.indexOf("*/", i + 2)
                    i = if (end < 0) text.length else end + 2
                }
                i + 1 < text.length && text[i] == '/' && text[i + 1] == '/' -> {
                    val end = text.indexOf('\n', i + 2)
                    i = if (end < 0) text.length else end + 1
                }
                else -> sb.append(text[i++])
            }
        }
        return sb.toString().trim()
    }

    /**
     * Maps an expression node to the Expr form the analysis reads, with children left as nodes for
     * further calls; unknown kinds become Other over all children.
     */
    override fun toExpr(node: SyntaxNode, reader: SourceReader): Expr = when (node.type) {
        "simple_identifier" -> Expr.Name(reader.nodeText(node))
        "this_expression", "super_expression" -> Expr.ThisExpr
        in literalKinds, in typeKinds -> Expr.ConstantExpr
        "if_expression" -> Expr.Choice(
            conditions = listOfNotNull(
                node.childByField("condition") ?: node.children.firstOrNull { !it.isAnonymous },
            ),
            branches = listOfNotNull(ifBody(node, "consequence", false), ifBody(node, "alternative", true)),
        )
        "when_expression" -> {
            val entries = node.children.filter { it.type == "when_entry" }
            Expr.Choice(
                conditions = listOfNotNull(node.findChild("when_subject")) +
                    entries.flatMap { e -> e.children.filter { it.type == "when_condition" } },
                branches = entries.mapNotNull { it.findChild("control_structure_body") },
            )
        }
        "elvis_expression", "conjunction_expression", "disjunction_expression" -> {
            // Elvis, `&&` and `||` become ShortCircuit only with exactly two named operands, since
            // the right side may not run; any other count falls back to Other.
            val kids = node.children.filter { !it.isAnonymous }
            if (kids.size == 2) Expr.ShortCircuit(kids[0], kids[1]) else Expr.Other(kids)
        }
        "jump_expression" -> {
            // A `label` is a jump target, not a value read.
            if (reader.nodeText(node).trimStart().startsWith("return") && node.findChild("label") == null) {
                // Only an unlabeled return becomes Return. `return@f x` and `throw e` become
                // Other, so their operands still count as reads.
                val value = node.children.firstOrNull { it.type != "label" && !it.isAnonymous }
                Expr.Return(value)
            } else {
                Expr.Other(node.children.filter { it.type != "label" && !it.isAnonymous })
            }
        }
        "navigation_expression" -> {
            // `a.b` becomes Member(a, "b"); a suffix without a simple identifier falls back to
            // Other over all children.
            val target = node.children.firstOrNull { !it.isAnonymous }
            val name = node.findChild("navigation_suffix")?.findChild("simple_identifier")
                ?.let(reader::nodeText)
            if (target != null && name != null) Expr.Member(target, name) else Expr.Other(node.children)
        }
        "indexing_expression" -> {
            val target = node.children.firstOrNull { !it.isAnonymous }
                ?: return Expr.Other(node.children)
            // The indexing_suffix node may be null; Index still receives the target.
            Expr.Index(target, node.findChild("indexing_suffix"))
        }
        "call_expression" -> buildCall(node, reader)
        "infix_expression" -> {
            val kids = node.children.filter { !it.isAnonymous }
            // An infix call `a to b` has three named children with the function name in the
            // middle, so it becomes Call("to", a, [b]).
            if (kids.size == 3 && kids[1].type == "simple_identifier") {
                Expr.Call(reader.nodeText(kids[1]), kids[0], listOf(Expr.Arg(null, kids[2])))
            } else Expr.Other(node.children)
        }
        "assignment" -> {
            val kids = node.children.filter { !it.isAnonymous }
            val lhs = kids.firstOrNull() ?: return Expr.Other(kids)
            // The operator is the comment-stripped source between the left side and the value. `x
            // += 1` gives `+=`, so compound is true, while `x = 1` gives `=`, so it is false.
            val op = kids.getOrNull(1)?.let {
                stripComments(
                    String(
                        reader.bytes(), lhs.endByte,
                        (it.startByte - lhs.endByte).coerceAtLeast(0), Charsets.UTF_8
                    )
                )
            }
            Expr.Assign(lhs, kids.getOrNull(1), compound = op != null && op != "=")
        }
        "prefix_expression" -> {
            val text = reader.nodeText(node).trim()
            val target = node.children.firstOrNull { !it.isAnonymous }
            // Only `++x` and `--x` become Update; `-x` and `!x` stay Other, and their operand is a
            // plain read.
            if (target != null && (text.startsWith("++") || text.startsWith("--"))) Expr.Update(target)
            else Expr.Other(node.children)
        }
        "postfix_expression" -> {
            val text = reader.nodeText(node).trim()
            val target = node.children.firstOrNull { !it.isAnonymous }
            // Same check as the prefix case, on the trailing characters: `i++` becomes Update(i).
            if (target != null && (text.endsWith("++") || text.endsWith("--"))) Expr.Update(target)
            else Expr.Other(node.children)
        }
        "lambda_literal" -> {
            // Explicit parameters are the identifiers directly under a parameter, declaration or
            // parameter-list node, and repeats are dropped. A lambda with no parameter list gets
            // the implicit name "it".
            val params = node.findChild("lambda_parameters")?.run {
                childSequence().filter(::isLambdaParameter).map(reader::nodeText)
                    .distinct().toList()
            } ?: listOf("it")
            Expr.Lambda(params, node.findChild("statements"))
        }
        "anonymous_function" -> Expr.Lambda(listNames(node, reader), node.findChild("function_body"))

        "directly_assignable_expression" -> {
            val kids = node.children.filter { !it.isAnonymous }
            when {
                // Assignable targets such as `a`, `a.b`, `a[i]` or `a.b(c).d` become Name, Member,
                // Index or Chain, so the analysis can tell which part is written.
                kids.isEmpty() -> Expr.ConstantExpr
                kids.size == 1 -> toExpr(kids[0], reader)
                kids.size == 2 -> {
                    val suffix = kids[1]
                    val member = if (suffix.type == "navigation_suffix") {
                        suffix.findChild("simple_identifier")?.let(reader::nodeText)
                    } else null
                    when {
                        member != null -> Expr.Member(kids[0], member)
                        suffix.type == "indexing_suffix" -> Expr.Index(kids[0], suffix)
                        else -> Expr.Other(kids)
                    }
                }
                else -> {
                    // The suffixes after the first operand become a chain of
                    // call, index and member steps.
                    val suffixes = kids.drop(1).mapNotNull { suffix ->
                        when (suffix.type) {
                            "call_suffix" -> Expr.Suffix.Call(getArguments(suffix, reader))
                            "indexing_suffix" -> Expr.Suffix.Index(suffix)
                            "navigation_suffix" -> suffix.findChild("simple_identifier")
                                ?.let { Expr.Suffix.Member(reader.nodeText(it)) }
                            else -> null
                        }
                    }
                    // A chain with no recognised suffix is kept as Other over all its parts.
                    if (suffixes.isEmpty()) Expr.Other(kids) else Expr.Chain(kids[0], suffixes)
                }
            }
        }

        "interpolated_identifier" -> Expr.Name(reader.nodeText(node).trimStart('$'))
        "value_argument" -> Expr.Other(listOfNotNull(node.children.lastOrNull { !it.isAnonymous }))
        "navigation_suffix", "call_suffix" -> Expr.ConstantExpr
        else -> Expr.Other(node.children)
    }

    /**
     * Builds the argument list of a call suffix; a null suffix gives an empty list.
     */
    private fun getArguments(suffix: SyntaxNode?, reader: SourceReader): List<Expr.Arg> {
        val positional = (suffix?.findChild("value_arguments")?.children.orEmpty())
            .filter { it.type == "value_argument" }
            .mapNotNull { arg ->
                val kids = arg.children.filter { !it.isAnonymous }
                val value = kids.lastOrNull() ?: return@mapNotNull null
                // An argument is named when exactly `=` lies between its first identifier and its
                // value. In `f(a = 1, b)` this gives Arg("a", 1) and Arg(null, b).
                val named = kids.size >= 2 && kids[0].type == "simple_identifier" &&
                    stripComments(
                        String(
                            reader.bytes(), kids[0].endByte,
                            (kids[1].startByte - kids[0].endByte).coerceAtLeast(0), Charsets.UTF_8
                        )
                    ) == "="
                Expr.Arg(if (named) reader.nodeText(kids[0]) else null, value)
            }
        // A trailing lambda, as in `run { ... }`, is appended after the parenthesised arguments as
        // an unnamed argument.
        val trailing = suffix?.findChild("annotated_lambda")?.findChild("lambda_literal")
            ?.let { Expr.Arg(null, it) }
        return positional + listOfNotNull(trailing)
    }

    private fun buildCall(node: SyntaxNode, reader: SourceReader): Expr {
        val callee = node.children.firstOrNull { !it.isAnonymous } ?: return Expr.Other(node.children)
        val args = getArguments(node.findChild("call_suffix"), reader)
        // `f(x)` becomes Call("f", null, args) and `a.f(x)` becomes Call("f", a, args), so a
        // receiver is kept apart from the arguments.
        if (callee.type == "simple_identifier") return Expr.Call(reader.nodeText(callee), null, args)
        if (callee.type == "navigation_expression") {
            val target = callee.children.firstOrNull { !it.isAnonymous }
            val name = callee.findChild("navigation_suffix")?.findChild("simple_identifier")
                ?.let(reader::nodeText)
            if (target != null && name != null) return Expr.Call(name, target, args)
        }
        // Any other callee: treat the call as unknown but keep the callee and
        // the argument values as reads.
        return Expr.Other(listOf(callee) + args.map { it.value })
    }

    /**
     * Lists the names a node binds for the analysis: when-subject variables, the catch parameter,
     * loop variables, property names and val/var constructor parameters; other kinds bind none.
     */
    override fun namesIn(node: SyntaxNode, reader: SourceReader): List<String> = when (node.type) {
        "when_subject" -> node.children.filter { it.type == "variable_declaration" }
            .flatMap { collectNames(it, reader) }
        "catch_block" -> listOfNotNull(
            node.findChild("simple_identifier")?.let(reader::nodeText),
        )
        "for_statement" -> {
            val decl = node.children.firstOrNull {
                it.type == "variable_declaration" || it.type == "multi_variable_declaration"
            }
            decl?.let { collectNames(it, reader) } ?: emptyList()
        }
        "property_declaration" -> collectNames(node, reader)
        // A constructor parameter with a val/var is also a property.
        "class_parameter" -> if (node.findChild("binding_pattern_kind") != null)
            listOfNotNull(node.findChild("simple_identifier")?.let(reader::nodeText))
        else emptyList()
        else -> emptyList()
    }

    /**
     * Recursive name collection: a destructuring yields each inner name in order, and any other
     * node yields the names of its direct declaration children. For `val (a, b) = p` the result is
     * [a, b].
     */
    private fun collectNames(node: SyntaxNode, reader: SourceReader): List<String> = when (node.type) {
        "variable_declaration" -> listOfNotNull(node.findChild("simple_identifier")?.let(reader::nodeText))
        "multi_variable_declaration" ->
            node.children.filter { it.type == "variable_declaration" }.flatMap { collectNames(it, reader) }

        else -> node.children
            .filter { it.type == "variable_declaration" || it.type == "multi_variable_declaration" }
            .flatMap { collectNames(it, reader) }
    }

    /**
     * Accepts an identifier only when its parent is a variable declaration or a lambda parameter
     * node, so type names inside parameter annotations are not counted as parameters.
     */
    private fun isLambdaParameter(node: SyntaxNode): Boolean {
        if (node.type != "simple_identifier") return false
        val parent = node.parent()?.type ?: return false
        return parent in setOf("variable_declaration", "lambda_parameters", "lambda_parameter")
    }
}
