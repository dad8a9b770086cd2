package app.flow

import com.altatix.dataflow.ir.FunctionIr
import com.altatix.sourceparser.Language

/** The IR of the function declared at [line] of [source], found through the locator. */
fun irAt(language: Language, source: String, name: String, line: Int, column: Int = 1): FunctionIr =
    DeclarationLocator(source, language, source).findFunctionAt("test", name, line, column)!!

/** One line a step: kind, line, reads, writes and next, then the calls when there are any. */
fun FunctionIr.render(): List<String> = steps.mapIndexed { i, s ->
    val calls = s.calls.joinToString("") { c ->
        " ${c.receiver}.${c.name}(" + c.args.joinToString { a -> (a.name?.let { "$it=" } ?: "") + a.reads } + ")"
    }
    "$i ${s.kind} ${s.line} ${s.reads} ${s.writes} -> ${s.next.sorted()}$calls"
}
