/*
 * Lists the built-in analyzers and gathers metadata for the rules they report, tagging pattern and
 * syntax rules with their group name.
 */
package analysis.opengrep

import com.altatix.staticanalysis.RuleInfo

object RuleRegistry {
    /**
     * Each call builds a fresh list of new analyzer instances.
     */
    fun builtinRules(): List<Analyzer> = listOf(
        PatternAnalyzer(),
        SecretsAnalyzer(),
        SyntaxRuleAnalyzer(),
        BeldeNoAnalyzer(),
        OpengrepAnalyzer(),
    )

    /**
     * Only syntax rules pass their source as an extra field; reading SyntaxRules here loads the
     * YAML packs on first use.
     */
    fun allRuleInfos(): List<RuleInfo> =
        buildList {
            addAll(
                BuiltInPatterns.BUILT_IN_RULES.map {
                    RuleInfo("patterns", it.id, it.title, it.severity, it.message)
                },
            )
            addAll(
                SyntaxRules.syntaxRules.map {
                    RuleInfo(
                        "syntax",
                        it.id,
                        it.title,
                        it.severity,
                        it.message,
                        it.source,
                    )
                },
            )
            addAll(OpengrepAnalyzer.ruleInfos())
            addAll(SecretsAnalyzer.ruleInfos)
        }
}
