package com.altatix.sourceparser

/** The languages [app.flow.SourceReaderFactory] parses: [id] names the grammar, [label] is for people. */
enum class Language(val id: String, val label: String) {
    KOTLIN("kotlin", "Kotlin"),
    TYPESCRIPT("typescript", "TypeScript"),
    JAVASCRIPT("javascript", "JavaScript"),
}
