package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.sourceparser.Language
import kotlin.math.abs

/**
 * Locates member declarations in [source] by line and column and builds their
 * [FunctionIr]. [sourceText] is handed on to the IR builder.
 */
class DeclarationLocator(private val sourceText: String, private val language: Language, source: String) {

    private val sourceLines = source.lines()
    /**
     * Construction fails for a language with no registered rules.
     */
    private val rules: LanguageRules = LanguageRegistry.rulesFor(language)
        ?: throw IllegalArgumentException("Data flow does not read ${language.label} yet.")

    /** The reader over the parsed [source]. */
    private val reader = SourceReaderFactory.create(language.id, source)
    /**
     * Computed once per locator; every lookup filters this same list.
     */
    private val candidates = reader.tree().nodes().filter(::isMemberNode).toList()

    /**
     * Finds the member declaration nearest to (line, column), preferring one named like
     * the simple name of [qualifiedName], and builds its [FunctionIr]. Returns null when
     * no declaration matches.
     */
    fun findFunctionAt(
        path: String,
        qualifiedName: String,
        line: Int,
        column: Int,
    ): FunctionIr? {
        // For "pkg.Owner.run(Int)" this gives "run".
        val simpleName = qualifiedName.substringAfterLast('.').substringBefore('(')
        // Match on the declaration's own line, on the line of the variable it is bound to,
        // or on a start up to two lines below with a column within two of the target.
        val match = candidates
            .filter { n ->
                val declared = declaredLine(n)
                // A candidate starting on the target line passes whatever its column.
                n.startLine == line ||
                    ((declared == line && n.startColumn <= column) ||
                        (n.startLine >= line && n.startColumn <= column &&
                            n.startLine <= line + 2 && abs(n.startColumn - column) <= 2))
            }
            .minByOrNull { score(it, simpleName, line, column) }
            ?: return null
        return buildFunctionIr(match, path, qualifiedName)
    }

    /**
     * Locates the source line that declares [memberName] in the class named [ownerName] (or
     * outside any class when [ownerName] is empty).
     * Returns (line, text) or null when no such node is found.
     */
    fun findMemberLine(ownerName: String, memberName: String): Pair<Int, String>? {
        // The first qualifying node in tree order wins.
        val member = reader.tree()
            .nodes()
            .firstOrNull { node ->
                val ownerClass =
                    node.selfAndAncestors().firstOrNull { it.type in rules.classTypes }
                val inOwner =
                    if (ownerName.isEmpty()) {
                        // An empty owner name selects nodes outside any class.
                        ownerClass == null
                    } else {
                        ownerClass != null && rules.classNameOf(ownerClass, reader) == ownerName
                    }
                if (!inOwner) {
                    false
                } else {
                    val members = node.selfAndAncestors().filter { isMemberNode(it) }.toList()
                    // Without member declarations the node's own names decide; with exactly one, a
                    // constructor, its parameters and this-assignments decide.
                    if (members.isEmpty()) {
                        memberName in rules.namesIn(node, reader)
                    } else if (ownerName.isNotEmpty() && members.size == 1 && members[0].isConstructor()) {
                        node.declaresMember(memberName)
                    } else {
                        false
                    }
                }
            } ?: return null
        // Only the trimmed first line of the node's text is returned.
        return member.startLine to reader.textOf(member).lineSequence().first().trim()
    }

    /** Trimmed source text of the 1-based [line], empty when out of range. */
    fun lineText(line: Int): String = sourceLines.getOrNull(line - 1).orEmpty().trim()

    private fun isMemberNode(node: SyntaxNode): Boolean = node.type in rules.memberTypes

    // The line of the variable declarator whose value [node] is, if any.
    private fun declaredLine(node: SyntaxNode): Int? {
        val parent = node.parent
        // Only the direct parent counts, so a node nested deeper under a declarator gets null.
        return parent?.takeIf { it.type == "variable_declarator" }?.startLine
    }

    private fun score(
        node: SyntaxNode,
        simpleName: String,
        line: Int,
        column: Int,
    ): Int {
        // An empty simple name never counts as a match, so every candidate then pays the same 100.
        val nameOff = if (simpleName.isNotEmpty() && nodeName(node) == simpleName) 0 else 1
        val lineOff = if (node.startLine == line || declaredLine(node) == line) 0 else abs(node.startLine - line)
        // Column distance outweighs everything, then a name match, then line distance. For
        // example, a same-named node one column off scores 10,000, while a differently named node
        // two lines below at the exact column scores 102 and wins.
        return abs(node.startColumn - column) * 10_000 + nameOff * 100 + lineOff
    }

    private fun nodeName(node: SyntaxNode): String? =
        node.child("name")?.let { reader.textOf(it) }
            ?: node.children().firstOrNull { it.type in setOf("simple_identifier", "property_identifier", "identifier") }?.let { reader.textOf(it) }
            ?: node.parent?.takeIf { it.type == "variable_declarator" }?.child("name")?.let { reader.textOf(it) }

    // True for a method definition named `constructor`.
    private fun SyntaxNode.isConstructor(): Boolean =
        when (type) {
            "method_definition" -> child("name")?.let { reader.textOf(it) } == "constructor"
            else -> false
        }

    /** Constructor `public name` / `this.name = x` that introduce [memberName]. */
    private fun SyntaxNode.declaresMember(memberName: String): Boolean {
        // A parameter introduces a member only when it carries an accessibility modifier or
        // readonly.
        if (type in setOf("required_parameter", "optional_parameter") &&
            children().any { it.type == "accessibility_modifier" || it.type == "readonly" }
        ) {
            val pattern = child("pattern") ?: children().firstOrNull {
                it.type != "accessibility_modifier" && it.type != "override_modifier" && it.type != "readonly"
            }
            if (pattern != null && reader.textOf(pattern) == memberName) return true
        }
        // Only the left side of an assignment to this counts, not reads of this.name.
        return type == "member_expression" &&
            child("object")?.type == "this" &&
            parent?.type == "assignment_expression" &&
            fieldName() == "left" &&
            child("property")?.let { reader.textOf(it) } == memberName
    }

    fun buildFunctionIr(node: SyntaxNode, path: String, qualifiedName: String): FunctionIr {
        // Outside a class the IR gets a null owner and no fields.
        val ownerClass = node.selfAndAncestors().firstOrNull { it.type in rules.classTypes }
        val owner = ownerClass?.let { rules.classNameOf(it, reader) }
        val fields = ownerClass?.let { rules.fieldsOf(it, reader) } ?: emptySet()
        return FunctionIrBuilder(rules, reader, owner, fields)
            .build(node, path, qualifiedName, sourceText)
    }
}
