/*
 * Checks the shape rules by parsing small snippets, taking the first tree node of a given type and
 * converting it to an Expr. It also builds a function's IR through irAt and compares the rendered
 * steps, after dropping the first two, with the expected lines.
 */
package app.flow

import com.altatix.dataflow.cfg.Expr
import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The rules that cut an operator or an initializer out of the source, and Kotlin's if. */
class ShapeRulesFaultTest {
    /**
     * The node is the first whose type matches, in the order nodes() returns them.
     */
    private fun exprOf(rules: LanguageRules, languageId: String, source: String, type: String): Expr {
        val reader = SourceReaderFactory.create(languageId, source)
        return rules.toExpr(reader.tree().nodes().first { it.type == type }, reader)
    }

    @Test
    fun `operators and initializers are the text between their parts`() {
        assertTrue(exprOf(AstConverter, "typescript", "a && b;", "binary_expression") is Expr.ShortCircuit)
        assertTrue(exprOf(AstConverter, "typescript", "a ?? b;", "binary_expression") is Expr.ShortCircuit)
        assertTrue(exprOf(AstConverter, "typescript", "a + b;", "binary_expression") is Expr.Other)
        // Plain = gives compound false, while += below gives true.
        assertFalse((exprOf(KotlinShapeRules, "kotlin", "fun f() { x = 5 }", "assignment") as Expr.Assign).compound)
        assertTrue((exprOf(KotlinShapeRules, "kotlin", "fun f() { x += 5 }", "assignment") as Expr.Assign).compound)

        val ir = irAt(Language.KOTLIN, "fun f(n: Int) {\n    val fee = g(n = n)\n}", "f", 1)
        // The named argument renders as n=[n], and the step reads n and writes fee.
        assertEquals(listOf("2 EVAL 2 [n] [fee] -> [1] [].g(n=[n])"), ir.render().drop(2))
    }

    @Test
    fun `a Kotlin if keeps both branches`() {
        val source = """
            fun f(a: Int): Int {
                if (a > 0) g(a) else h(a)
                val b = if (a > 1) { k(a) } else a
                return b
            }
        """.trimIndent()
        // Each BRANCH has two successors, and both arms of the first if join at step 5. The second
        // if's else arm, a, needs no step, so it goes straight to step 7, which writes b.
        assertEquals(
            listOf(
                "2 BRANCH 2 [a] [] -> [3, 4]",
                "3 EVAL 2 [a] [] -> [5] [].g([a])",
                "4 EVAL 2 [a] [] -> [5] [].h([a])",
                "5 BRANCH 3 [a] [] -> [6, 7]",
                "6 EVAL 3 [a] [] -> [7] [].k([a])",
                "7 EVAL 3 [a] [b] -> [8]",
                "8 RETURN 4 [b] [] -> [1]",
            ),
            irAt(Language.KOTLIN, source, "f", 1).render().drop(2),
        )
    }
}
