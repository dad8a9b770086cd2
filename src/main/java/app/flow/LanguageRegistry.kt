package app.flow

import com.altatix.sourceparser.Language

/** The [LanguageRules] of each language the locator reads. */
object LanguageRegistry {
    private val rules = mapOf(
        Language.KOTLIN to KotlinShapeRules,
        Language.TYPESCRIPT to AstConverter,
        Language.JAVASCRIPT to AstConverter,
    )

    /** The rules for [language], or null when it has none. */
    fun rulesFor(language: Language): LanguageRules? = rules[language]
}
