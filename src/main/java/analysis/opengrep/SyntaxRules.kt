/*
 * Loads the built-in syntax rules once, on first access, and caches them.
 */
package analysis.opengrep

object SyntaxRules {
    val syntaxRules: List<LanguageConfig> by lazy { loadRules() }

    private fun loadRules(): List<LanguageConfig> = SyntaxRuleLoader.loadBuiltinRules()
}
