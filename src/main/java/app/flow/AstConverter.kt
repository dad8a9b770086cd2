/*
 * Translates syntax-tree nodes from a JavaScript/TypeScript grammar into the dataflow library's
 * IR, implementing LanguageRules as a stateless object over fixed node-type sets. shapeOf sorts
 * statement nodes into Shape variants and toExpr sorts expression nodes into Expr variants. Both
 * leave child nodes unconverted, so the caller walks them and calls back in. Parameter,
 * declaration and catch bindings all go through patternNames, which follows destructuring
 * recursively, and patternNodes, which collects default-value expressions. fieldsOf and
 * classNameOf read class bodies for their name and instance fields.
 */
package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.dataflow.cfg.Shape

/** Syntax-tree nodes → library IR. */
object AstConverter : LanguageRules {

    /**
     * Node types treated as functions or methods, exposed as memberTypes; toExpr turns the
     * expression forms among them into Lambda.
     */
    private val FUNCTION_TYPES = setOf(
        "function_declaration", "generator_function_declaration", "generator_function",
        "method_definition", "arrow_function", "function_expression", "function",
    )
    private val CLASS_TYPES = setOf("class_declaration", "abstract_class_declaration", "class")
    /**
     * Node types that toExpr reduces to ConstantExpr, so type syntax, comments, property names,
     * import and super contribute no names. The same set is stripped from the children of await,
     * non-null, parenthesized and spread nodes.
     */
    private val LITERAL_TYPES = setOf(
        "number", "string", "string_fragment", "true", "false", "null", "undefined",
        "regex", "comment", "property_identifier", "type_annotation", "type_arguments",
        "type_parameters", "predefined_type", "type_identifier", "private_property_identifier",
        "nested_type_identifier", "generic_type", "type_query", "union_type", "intersection_type",
        "object_type", "array_type", "tuple_type", "function_type", "statement_identifier",
        "escape_sequence", "hash_bang_line", "import", "super",
    )

    override val memberTypes: Set<String> = FUNCTION_TYPES
    override val classTypes: Set<String> = CLASS_TYPES

    /**
     * Keeps only the first name of each non-empty group, so `({a, b}, c)` gives groups [a, b] and
     * [c] and returns [a, c].
     */
    override fun listNames(node: Node, source: SourceReader): List<String> =
        collectNameGroups(node, source).mapNotNull { it.firstOrNull() }

    override fun collectNameGroups(node: Node, source: SourceReader): List<List<String>> {
        // A bare `parameter` field, as in `x => x + 1`, yields one group, or no groups when the
        // pattern binds nothing.
        node.child("parameter")?.let { return listOf(patternNames(it, source)).filter { g -> g.isNotEmpty() } }
        val params = node.child("parameters") ?: return emptyList()
        // Extras such as comments are skipped. Each parameter is read from its pattern field, else,
        // for a TypeScript parameter node, from its first child that is not an accessibility or
        // override modifier, else from itself, so a JavaScript pattern such as `{a, b}` is read
        // whole. Groups with no names are dropped, so group indices need not match parameter
        // positions.
        return params.children().filterNot { it.isExtra() }.map { param ->
            val pattern = param.child("pattern")
                ?: param.children().firstOrNull { it.type() != "accessibility_modifier" && it.type() != "override_modifier" }
                    ?.takeIf { param.type().endsWith("_parameter") }
                ?: param
            patternNames(pattern, source)
        }.filter { it.isNotEmpty() }
    }

    /**
     * Returns the body and whether it is an expression body rather than a block, so `x => x + 1`
     * gives (binary_expression, true). Returns null when there is no body field.
     */
    override fun resolveTarget(node: Node, source: SourceReader): Pair<Node, Boolean>? {
        val body = node.child("body") ?: return null
        return body to (body.type() != "statement_block")
    }

    /**
     * Returns null when the node has no name field.
     */
    override fun classNameOf(node: Node, source: SourceReader): String? = node.child("name")?.let(source::text)

    // Instance fields: declared fields + ctor parameter-properties + `this.x = …`.
    override fun fieldsOf(node: Node, source: SourceReader): Set<String> {
        val fields = mutableSetOf<String>()
        val body = node.child("body") ?: return fields
        for (member in body.children()) {
            // A field definition adds the text of its name, or else its property; `continue` skips
            // a member that has neither.
            when (member.type()) {
                "method_definition" -> if (member.child("name")?.let(source::text) == "constructor") {
                    val params = member.child("parameters")?.children().orEmpty()
                    params.filter { param -> param.children().any { it.type() == "accessibility_modifier" || it.type() == "readonly" } }.forEach { param ->
                        fields += patternNames(param.child("pattern") ?: param, source).take(1)
                    }
                    // Every node in the constructor's childSequence that is `this.p` on the left
                    // of a plain assignment adds p. `return@forEach` skips a match with no
                    // property child.
                    member.childSequence()
                        .filter { it.isThisFieldAssignment() }
                        .forEach { fields += source.text(it.child("property") ?: return@forEach) }
                }
                "public_field_definition", "field_definition" ->
                    fields += source.text((member.child("name") ?: member.child("property")) ?: continue)
            }
        }
        return fields
    }

    /**
     * Nested function, class, type and import declarations become Nothing, so their bodies are not
     * walked as statements; export unwraps to its declaration, and any unlisted type becomes an
     * Expression. An else clause is unwrapped to its first non-extra child. A for condition that
     * arrives as an expression_statement is unwrapped to its expression, and empty_statement
     * initializers or conditions drop out. A for-in loop passes the names bound on the left and
     * the iterated value on the right.
     */
    override fun shapeOf(node: Node, source: SourceReader): Shape = when (node.type()) {
        "program", "statement_block", "class_static_block" -> Shape.Block(node.children())
        "expression_statement" -> node.children().firstOrNull { !it.isExtra() }?.let(Shape::Expression) ?: Shape.Nothing
        "variable_declaration", "lexical_declaration" -> {
            // One declarator becomes a Declare directly, while `let a = 1, b = 2` becomes a Block
            // of two declarators, each of which then reaches the variable_declarator branch.
            val declarators = node.children().filter { it.type() == "variable_declarator" }
            if (declarators.size == 1) {
                val declarator = declarators[0]
                val target = declarator.child("name") ?: declarator
                // Declare receives the bound names, the initializer and any pattern defaults, so
                // `const {a = f()} = o` gives names [a], value o and extra node f().
                Shape.Declare(patternNames(target, source), declarator.child("value"), patternNodes(target))
            } else Shape.Block(declarators)
        }
        "variable_declarator" -> {
            val target = node.child("name") ?: node
            Shape.Declare(patternNames(target, source), node.child("value"), patternNodes(target))
        }
        "if_statement" -> Shape.If(
            node.child("condition"), node.child("consequence"),
            node.child("alternative")?.let { it.children().firstOrNull { c -> !c.isExtra() } ?: it },
        )
        "return_statement" -> Shape.Return(node.children().firstOrNull { !it.isExtra() })
        "while_statement" -> Shape.Loop(emptyList(), node.child("condition"), emptyList(), null, node.child("body"), emptyList(), false)
        "do_statement" -> Shape.Loop(emptyList(), node.child("condition"), emptyList(), null, node.child("body"), emptyList(), true)
        "for_statement" -> Shape.Loop(
            listOfNotNull(node.child("initializer")?.takeIf { it.type() != "empty_statement" }),
            node.child("condition")?.takeIf { it.type() != "empty_statement" }
                ?.let { cond -> cond.children().firstOrNull { c -> !c.isExtra() }.takeIf { cond.type() == "expression_statement" } ?: cond },
            emptyList(), null, node.child("body"), listOfNotNull(node.child("increment")), false,
        )
        "for_in_statement" -> Shape.Loop(
            emptyList(), null, node.child("left")?.let { patternNames(it, source) } ?: emptyList(),
            node.child("right"), node.child("body"), emptyList(), false,
        )
        "switch_statement" -> {
            // Only switch_case and switch_default children become cases; each carries its test
            // value, if any, and all nodes in its body field.
            val cases = node.child("body")?.children().orEmpty()
                .filter { it.type() == "switch_case" || it.type() == "switch_default" }
                .map { case -> Shape.Case(listOfNotNull(case.child("value")), case.childrenByField("body"), isDefault = case.type() == "switch_default") }
            Shape.Switch(node.child("value"), cases, true)
        }
        "try_statement" -> Shape.Try(
            node.child("body"),
            listOfNotNull(node.child("handler")?.let { h ->
                Shape.Catch(h.child("parameter")?.let { patternNames(it, source) }?.firstOrNull(), h.child("body"))
            }),
            node.child("finalizer")?.let { it.child("body") ?: it },
        )
        "labeled_statement" -> Shape.Labeled(node.child("label")?.let(source::text).orEmpty(), node.child("body"))
        "break_statement" -> Shape.Jump(isBreak = true, label = node.child("label")?.let(source::text))
        "continue_statement" -> Shape.Jump(isBreak = false, label = node.child("label")?.let(source::text))
        "throw_statement" -> Shape.Throw(node.children().firstOrNull { !it.isExtra() })
        "import_statement", "type_alias_declaration", "interface_declaration",
        "enum_declaration", "function_declaration", "generator_function_declaration",
        "class_declaration", "comment", "empty_statement" -> Shape.Nothing
        "export_statement" -> node.child("declaration")?.let { shapeOf(it, source) } ?: Shape.Nothing
        else -> Shape.Expression(node)
    }

    /**
     * Names bound directly by a declarator, a for-in left side, a catch parameter or a class
     * field. Every other node binds nothing here.
     */
    override fun namesIn(node: Node, source: SourceReader): List<String> = when (node.type()) {
        "variable_declarator" -> patternNames(node.child("name") ?: node, source)
        "for_in_statement" -> node.child("left")?.let { patternNames(it, source) } ?: emptyList()
        "catch_clause" -> node.child("parameter")?.let { patternNames(it, source) } ?: emptyList()
        "public_field_definition", "field_definition" ->
            listOfNotNull(node.child("name")?.let(source::text) ?: node.child("property")?.let(source::text))
        else -> emptyList()
    }

    /**
     * Function-like expressions become a Lambda with all parameter groups flattened, so `({a, b},
     * c) => …` binds [a, b, c]. A pair keeps its value, plus its key only when the key is
     * computed. JSX attributes drop their first child, the attribute name.
     */
    override fun toExpr(node: Node, source: SourceReader): Expr = when (node.type()) {
        "identifier", "shorthand_property_identifier" -> Expr.Name(source.text(node))
        "this" -> Expr.ThisExpr
        in LITERAL_TYPES -> Expr.ConstantExpr
        "member_expression" -> {
            val obj = node.child("object"); val prop = node.child("property")
            // A member expression missing either its object or its property falls back to Other
            // over all children.
            if (obj != null && prop != null) Expr.Member(obj, source.text(prop)) else Expr.Other(node.children())
        }
        "subscript_expression" -> (node.child("object") ?: node.children().firstOrNull { !it.isExtra() })
            ?.let { Expr.Index(it, node.child("index")) } ?: Expr.Other(node.children())
        "call_expression" -> {
            // Only identifier and member callees become Call, so `obj.f(x)` gives Call("f", obj,
            // [x]), while `(g())(x)` gives Other over all children.
            val callee = node.child("function") ?: node.children().firstOrNull { !it.isExtra() }
            val args = node.child("arguments")?.children().orEmpty()
                .filterNot { it.isExtra() }.map { Expr.Arg(null, it) }
            when (callee?.type()) {
                "identifier" -> Expr.Call(source.text(callee), null, args)
                "member_expression" -> callee.child("property")
                    ?.let { Expr.Call(source.text(it), callee.child("object"), args) }
                    ?: Expr.Other(node.children())
                else -> Expr.Other(node.children())
            }
        }
        "new_expression" -> {
            // Same mapping as call_expression, except that the fallback lists the constructor plus
            // the argument nodes, skipping the argument list's punctuation.
            val callee = node.child("constructor")
            val args = node.child("arguments")?.children().orEmpty()
                .filterNot { it.isExtra() }.map { Expr.Arg(null, it) }
            when (callee?.type()) {
                "identifier" -> Expr.Call(source.text(callee), null, args)
                "member_expression" -> callee.child("property")
                    ?.let { Expr.Call(source.text(it), callee.child("object"), args) }
                    ?: Expr.Other(node.children())
                else -> Expr.Other(listOfNotNull(callee) + args.map { it.value })
            }
        }
        "assignment_expression", "augmented_assignment_expression" -> {
            val target = node.child("left")
            // compound is true for forms like `x += 1`, which read the target as well as write it.
            if (target != null) Expr.Assign(target, node.child("right"), compound = node.type() == "augmented_assignment_expression")
            else Expr.Other(node.children())
        }
        "update_expression" -> node.child("argument")?.let(Expr::Update) ?: Expr.Other(node.children())
        "ternary_expression" -> Expr.Choice(
            listOfNotNull(node.child("condition")),
            listOfNotNull(node.child("consequence"), node.child("alternative")),
        )
        "binary_expression" -> {
            val left = node.child("left"); val right = node.child("right")
            val op = if (left != null && right != null)
                // The operator is the text between the operands, decoded and trimmed. The length is
                // clamped at zero, so reversed offsets give an empty string instead of an exception.
                String(source.bytes(), left.endByte(), (right.startByte() - left.endByte()).coerceAtLeast(0)).trim()
            else null
            // Only logical operators short-circuit, so `a ?? b` gives ShortCircuit(a, b), while `a
            // + b` or a missing operand gives Other.
            if (left != null && right != null && op in setOf("&&", "||", "??"))
                Expr.ShortCircuit(left, right)
            else Expr.Other(node.children())
        }
        "arrow_function", "function_expression", "function", "generator_function", "method_definition" ->
            Expr.Lambda(collectNameGroups(node, source).flatten(), node.child("body"))
        "array_pattern", "object_pattern" -> Expr.Pattern(patternNames(node, source), patternNodes(node))
        "pair" -> node.child("key")
            ?.takeIf { it.type() == "computed_property_name" }
            ?.let { Expr.Other(listOf(it, node.child("value")).filterNotNull()) }
            ?: Expr.Other(listOfNotNull(node.child("value")))
        "as_expression", "satisfies_expression" -> Expr.Other(listOfNotNull(node.children().firstOrNull { !it.isExtra() }))
        "type_assertion" -> Expr.Other(listOfNotNull(node.child("body") ?: node.children().lastOrNull { !it.isExtra() }))
        "non_null_expression", "await_expression", "parenthesized_expression", "spread_element" ->
            Expr.Other(node.children().filter { it.type() !in LITERAL_TYPES })
        "jsx_opening_element", "jsx_self_closing_element" -> jsxComponentCall(node, source)
        "jsx_closing_element" -> Expr.ConstantExpr
        "jsx_attribute" -> Expr.Other(node.children().drop(1))
        else -> Expr.Other(node.children())
    }

    /**
     * Recurses through destructuring to the names actually bound. Defaults follow their left side,
     * and `{k: v}` binds v, not k. Parameters fall back to their first child, and unknown node
     * types bind nothing.
     */
    private fun patternNames(node: Node, source: SourceReader): List<String> = when (node.type()) {
        "identifier", "shorthand_property_identifier_pattern" -> listOf(source.text(node))
        "object_assignment_pattern", "assignment_pattern" -> node.child("left")?.let { patternNames(it, source) } ?: emptyList()
        "optional_parameter", "required_parameter" -> (node.child("pattern") ?: node.children().firstOrNull())
            ?.let { patternNames(it, source) } ?: emptyList()
        "array_pattern", "object_pattern", "rest_pattern" -> node.children().flatMap { patternNames(it, source) }
        "pair_pattern" -> node.child("value")?.let { patternNames(it, source) } ?: emptyList()
        "variable_declaration", "lexical_declaration" -> node.children()
            .filter { it.type() == "variable_declarator" }
            .flatMap { patternNames(it.child("name") ?: it, source) }
        else -> emptyList()
    }

    /** Default-value expressions hidden inside patterns. */
    private fun patternNodes(node: Node): List<Node> = when (node.type()) {
        "object_assignment_pattern", "assignment_pattern" ->
            listOfNotNull(node.child("right")) + (node.child("left")?.let(::patternNodes) ?: emptyList())
        "array_pattern", "object_pattern", "rest_pattern" -> node.children().flatMap { patternNodes(it) }
        "pair_pattern" -> node.child("value")?.let(::patternNodes) ?: emptyList()
        else -> emptyList()
    }

    /**
     * Only capitalised names count as components, so `<Button onClick={h} />` gives Call("Button",
     * null, [the {h} node]), while `<div>` gives Other over its attributes. For a member name such
     * as `<UI.Button>`, only the property text is used.
     */
    private fun jsxComponentCall(node: Node, source: SourceReader): Expr {
        val attrs = node.children().filter { it.type() == "jsx_attribute" || it.type() == "jsx_expression" }
        val name = node.child("name") ?: return Expr.Other(attrs)
        val callee = when (name.type()) {
            "identifier" -> source.text(name)
            "member_expression" -> name.child("property")?.let(source::text)
            else -> null
        }
        if (callee == null || callee.firstOrNull()?.isUpperCase() != true) return Expr.Other(attrs)
        // An attribute contributes the first non-extra node after its name, and an attribute
        // without a value is dropped. A jsx_expression, such as a spread attribute, is passed
        // whole.
        val args = attrs.mapNotNull { a ->
            if (a.type() == "jsx_attribute") a.children().drop(1).firstOrNull { !it.isExtra() }?.let { Expr.Arg(null, it) }
            else Expr.Arg(null, a)
        }
        return Expr.Call(callee, null, args)
    }

    /**
     * Matches `this.x` only as the left field of a plain assignment_expression, so reads, `this.x
     * += 1` and `this.x++` are not counted.
     */
    private fun Node.isThisFieldAssignment(): Boolean =
        type() == "member_expression" && child("object")?.type() == "this" &&
            parent()?.type() == "assignment_expression" && fieldName() == "left"
}
