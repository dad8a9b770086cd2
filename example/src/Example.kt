package example

import app.flow.DeclarationLocator
import com.altatix.sourceparser.Language
import java.io.File

/**
 * Prints the data-flow IR of the function declared at a position, one step a line, and where
 * each field of its class is declared.
 *
 * Arguments: language id (kotlin, typescript, javascript), file, qualified name, line, column.
 */
fun main(args: Array<String>) {
    require(args.size == 5) { "usage: <language> <file> <qualified name> <line> <column>" }
    val language = Language.entries.first { it.id == args[0] }
    val source = File(args[1]).readText()
    val line = args[3].toInt()
    val locator = DeclarationLocator(source, language, source)
    println("line $line: ${locator.lineText(line)}")
    val ir = locator.findFunctionAt(args[1], args[2], line, args[4].toInt())
    if (ir == null) {
        println("no function there")
        return
    }
    println("${ir.qualifiedName} owner=${ir.owner} fields=${ir.fields} parameters=${ir.parameters}")
    ir.steps.forEachIndexed { i, step ->
        val calls = step.calls.joinToString { call ->
            val args = call.args.joinToString { a -> (a.name?.let { "$it=" } ?: "") + a.reads }
            "${call.receiver}.${call.name}($args)"
        }
        println("$i ${step.kind} line ${step.line} reads ${step.reads} writes ${step.writes} calls [$calls] next ${step.next}")
    }
    for (field in ir.fields) {
        println("field $field: ${locator.findMemberLine(ir.owner.orEmpty(), field)}")
    }
}
