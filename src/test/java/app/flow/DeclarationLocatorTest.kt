/*
 * Checks the locator on a small Kotlin class and a TypeScript class: the IR found at a position,
 * the IR built from a node found beforehand, and the line where each field is declared. Each
 * expected step string gives index, kind, line, reads, writes and next, then any calls, so a
 * change in lowering shows as one mismatched line.
 */
package app.flow

import com.altatix.sourceparser.Language
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class DeclarationLocatorTest {
    private val account = """
        class Account(val owner: String) {
            var balance = 0
            fun deposit(amount: Int): Int {
                if (amount <= 0) return balance
                val fee = if (amount > 100) 1 else 0
                balance += amount - fee
                return balance
            }
        }
    """.trimIndent()

    private val cart = """
        class Cart {
            private items: string[] = [];
            constructor(private readonly owner: string, limit: number) {
                this.limit = limit;
            }
            add(item: string) {
                this.items.push(item);
            }
        }
    """.trimIndent()

    @Test
    fun `findFunctionAt lowers the Kotlin worked example`() {
        val ir = DeclarationLocator(account, Language.KOTLIN, account)
            .findFunctionAt("Account.kt", "Account.deposit(Int)", 3, 5)!!
        assertEquals("Account", ir.owner)
        assertEquals(setOf("owner", "balance"), ir.fields)
        assertEquals(listOf(listOf("amount")), ir.parameters)
        // Step 2 branches to its RETURN 3 or on to 4; the if-expression for fee branches at 4, but
        // both its values are constants with no step of their own, so 4 leads straight to the
        // write of fee at 5; the compound += at 6 reads this.balance before amount and fee.
        assertEquals(
            listOf(
                "0 ENTRY 0 [] [amount] -> [2]",
                "1 EXIT 0 [] [] -> []",
                "2 BRANCH 4 [amount] [] -> [3, 4]",
                "3 RETURN 4 [this.balance] [] -> [1]",
                "4 BRANCH 5 [amount] [] -> [5]",
                "5 EVAL 5 [] [fee] -> [6]",
                "6 EVAL 6 [this.balance, amount, fee] [this.balance] -> [7]",
                "7 RETURN 7 [this.balance] [] -> [1]",
            ),
            ir.render(),
        )
        assertEquals("if (amount <= 0) return balance", ir.steps[2].text)
    }

    @Test
    fun `findFunctionAt lowers a TypeScript method and a JSX component`() {
        // Cart's fields come from a property, a constructor parameter property and a
        // this-assignment; drop(2) skips ENTRY and EXIT.
        val add = irAt(Language.TYPESCRIPT, cart, "Cart.add", 6, 5)
        assertEquals(setOf("items", "owner", "limit"), add.fields)
        assertEquals(listOf("2 EVAL 7 [this.items, item] [] -> [1] [this.items].push([item])"), add.render().drop(2))

        val jsx = """
            function Greeting({ user, unread = 0 }) {
                return <Badge count={unread} label={user.name} />;
            }
        """.trimIndent()
        // The destructured parameter forms one group of two names, and the JSX element is a call
        // of Badge with no receiver.
        val ir = irAt(Language.JAVASCRIPT, jsx, "Greeting", 1)
        assertEquals(listOf(listOf("user", "unread")), ir.parameters)
        assertEquals(listOf("2 RETURN 2 [unread, user.name] [] -> [1] [].Badge([unread], [user.name])"), ir.render().drop(2))
    }

    @Test
    fun `findFunctionAt gives null when no member is near`() {
        assertNull(DeclarationLocator(account, Language.KOTLIN, account).findFunctionAt("Account.kt", "x", 2, 40))
    }

    @Test
    fun `buildFunctionIr lowers a node found beforehand`() {
        // The first function_declaration is deposit, so this gives the eight steps of the first
        // test.
        val node = SourceReaderFactory.create("kotlin", account).tree().nodes()
            .first { it.type == "function_declaration" }
        val ir = DeclarationLocator(account, Language.KOTLIN, account).buildFunctionIr(node, "Account.kt", "deposit")
        assertEquals("Account", ir.owner)
        assertEquals(8, ir.steps.size)
    }

    @Test
    fun `findMemberLine finds properties, parameter properties and this-assignments`() {
        val kotlin = DeclarationLocator(account, Language.KOTLIN, account)
        assertEquals(1 to "val owner: String", kotlin.findMemberLine("Account", "owner"))
        assertEquals(2 to "var balance = 0", kotlin.findMemberLine("Account", "balance"))
        // fee is a local of deposit, not a member, so no line is found.
        assertNull(kotlin.findMemberLine("Account", "fee"))

        val ts = DeclarationLocator(cart, Language.TYPESCRIPT, cart)
        assertEquals(2 to "private items: string[] = []", ts.findMemberLine("Cart", "items"))
        assertEquals(3 to "private readonly owner: string", ts.findMemberLine("Cart", "owner"))
        assertEquals(4 to "this.limit", ts.findMemberLine("Cart", "limit"))
        assertNull(ts.findMemberLine("Cart", "item"))
    }

    @Test
    fun `lineText trims the line and is empty out of range`() {
        val locator = DeclarationLocator(account, Language.KOTLIN, account)
        assertEquals("var balance = 0", locator.lineText(2))
        assertEquals("", locator.lineText(0))
        assertEquals("", locator.lineText(99))
    }
}
