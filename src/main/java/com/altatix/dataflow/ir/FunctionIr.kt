package com.altatix.dataflow.ir

/**
 * The data flow of one function: [owner] is its enclosing class and [fields] that class's
 * fields; [parameters] are its parameter names, one group per parameter; [steps] start with
 * ENTRY (index 0) and EXIT (index 1).
 */
data class FunctionIr(
    val path: String,
    val qualifiedName: String,
    val owner: String?,
    val fields: Set<String>,
    val parameters: List<List<String>>,
    val steps: List<Step>,
)

/**
 * One step: the names it [reads] and [writes] and the [calls] it makes, on the 1-based [line]
 * whose trimmed [text] it comes from (0 and "" for ENTRY and EXIT). [next] holds the indices of
 * the steps that may follow.
 */
data class Step(
    val kind: Kind,
    val line: Int,
    val text: String,
    val reads: List<String>,
    val writes: List<String>,
    val calls: List<Call>,
    val next: List<Int>,
) {
    enum class Kind { ENTRY, EXIT, EVAL, BRANCH, RETURN, THROW }
}

/** A call of [name] on the names of [receiver] (empty without one). */
data class Call(val name: String, val receiver: List<String>, val args: List<Argument>)

/** One argument: its [name] when it is passed by name, and the names it reads. */
data class Argument(val name: String?, val reads: List<String>)
