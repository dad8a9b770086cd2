package app.flow

import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FunctionIrBuilderTest {
    private fun ts(body: String) = irAt(Language.TYPESCRIPT, "function f(a, b) {\n$body\n}", "f", 1).render().drop(2)
    private fun kotlin(body: String) = irAt(Language.KOTLIN, "fun f(a: Int, b: Int) {\n$body\n}", "f", 1).render().drop(2)

    @Test
    fun `loops run back to their head, and jumps leave or restart the loop they name`() {
        val nested = """
            outer: for (let i = 0; i < a; i++) {
                for (const x of b) {
                    if (x) continue outer;
                    if (i) break outer;
                }
            }
            do { a--; } while (a);
        """.trimIndent()
        // Step 5 continues outer into the update 7 and step 6 breaks outer to 8; when the inner
        // head 4 runs out it also goes to 7. The do-while body 8 comes before its head 9, which
        // loops back to 8.
        assertEquals(
            listOf(
                "2 EVAL 2 [] [i] -> [3]",
                "3 BRANCH 2 [i, a] [] -> [4, 8]",
                "4 BRANCH 3 [b] [x] -> [5, 7]",
                "5 BRANCH 4 [x] [] -> [6, 7]",
                "6 BRANCH 5 [i] [] -> [4, 8]",
                "7 EVAL 2 [i] [i] -> [3]",
                "8 EVAL 8 [a] [a] -> [9]",
                "9 BRANCH 8 [a] [] -> [1, 8]",
            ),
            ts(nested),
        )
        // break@outer leaves from step 3 to EXIT, while the bare continue goes back to the head 2.
        assertEquals(
            listOf(
                "2 BRANCH 2 [b] [x] -> [1, 3]",
                "3 BRANCH 2 [x, a] [] -> [1, 2]",
            ),
            kotlin("outer@ for (x in b) { if (x > a) break@outer else continue }"),
        )
    }

    @Test
    fun `switch cases fall through in TypeScript and not in a Kotlin when`() {
        val fallThrough = """
            switch (a) {
                case 1: g();
                case 2: h(); break;
            }
        """.trimIndent()
        // Case 1's body 5 falls into case 2's body 6; with no default, a failed second test at 4
        // leaves the switch.
        assertEquals(
            listOf(
                "2 BRANCH 2 [a] [] -> [3]",
                "3 BRANCH 3 [] [] -> [4, 5]",
                "4 BRANCH 4 [] [] -> [1, 6]",
                "5 EVAL 3 [] [] -> [6] [].g()",
                "6 EVAL 4 [] [] -> [1] [].h()",
            ),
            ts(fallThrough),
        )
        // A break in a when leaves the loop around it.
        assertEquals(
            listOf(
                "2 BRANCH 2 [a] [] -> [1, 3]",
                "3 BRANCH 2 [b] [] -> [4]",
                "4 BRANCH 2 [] [] -> [1, 5]",
                "5 EVAL 2 [] [] -> [2] [].g()",
            ),
            kotlin("while (a > 0) { when (b) { 1 -> break; else -> g() } }"),
        )
    }

    @Test
    fun `a catch is entered from every step of the try, and a throw outside one goes to EXIT`() {
        val source = """
            try {
                if (a) throw a;
                g(b);
            } catch (e) {
                h(e);
            } finally {
                k();
            }
            throw b;
        """.trimIndent()
        // Steps 2 to 4 of the try body each lead to the catch at 5; the throw at 3 goes only
        // there, while the throw at 8 outside the try goes to EXIT.
        assertEquals(
            listOf(
                "2 BRANCH 3 [a] [] -> [3, 4, 5]",
                "3 THROW 3 [a] [] -> [5]",
                "4 EVAL 4 [b] [] -> [5, 7] [].g([b])",
                "5 EVAL 5 [] [e] -> [6]",
                "6 EVAL 6 [e] [] -> [7] [].h([e])",
                "7 EVAL 8 [] [] -> [8] [].k()",
                "8 THROW 10 [b] [] -> [1]",
            ),
            ts(source),
        )
    }

    @Test
    fun `short circuits, choices and lambdas take paths of their own`() {
        // The call in a && g(b) gets its own step 3, but both values of the ternary only read, so
        // step 6 reads them; the lambda's RETURN 9 ends the lambda, not f, and joins the call step
        // 7 at 10.
        assertEquals(
            listOf(
                "2 BRANCH 2 [a] [] -> [3, 4]",
                "3 EVAL 2 [b] [] -> [4] [].g([b])",
                "4 EVAL 2 [] [x] -> [5]",
                "5 BRANCH 3 [a] [] -> [6]",
                "6 EVAL 3 [b, a] [y] -> [7]",
                "7 EVAL 4 [b] [] -> [8, 10] [b].map([])",
                "8 EVAL 4 [] [v] -> [9]",
                "9 RETURN 4 [v] [] -> [10]",
                "10 RETURN 5 [] [] -> [1]",
            ),
            ts("const x = a && g(b);\nconst y = a ? b : a;\nb.map(v => { return v; });\nreturn;"),
        )
        // The elvis branches after the call, and its return is a step of its own that goes to
        // EXIT.
        assertEquals(
            listOf(
                "2 BRANCH 2 [a] [] -> [3, 4] [].g([a])",
                "3 RETURN 2 [] [] -> [1]",
                "4 EVAL 2 [] [n] -> [1]",
            ),
            kotlin("val n = g(a) ?: return"),
        )
    }

    @Test
    fun `names resolve to locals, parameters, members and the fields of the owner`() {
        val source = """
            class Box(val size: Int) {
                var count = 0
                fun grow(p: Point, by: Int) = size + by + p.x + count.inc() + run { val count = 1; count }
                abstract fun shrink()
            }
        """.trimIndent()
        // size and count resolve to fields while by and p.x do not; inside run the local count
        // hides the field, and both RETURN 2 and the lambda's last step 5 lead to EXIT.
        assertEquals(
            listOf(
                "2 RETURN 3 [this.size, by, p.x, this.count] [] -> [1, 3] [this.count].inc() [].run([])",
                "3 EVAL 3 [] [it] -> [4]",
                "4 EVAL 3 [] [count] -> [5]",
                "5 EVAL 3 [count] [] -> [1]",
            ),
            irAt(Language.KOTLIN, source, "Box.grow", 3, 5).render().drop(2),
        )
        // shrink has no body, so ENTRY leads straight to EXIT.
        assertEquals(listOf("0 ENTRY 0 [] [] -> [1]", "1 EXIT 0 [] [] -> []"), irAt(Language.KOTLIN, source, "Box.shrink", 4, 5).render())
    }
}
