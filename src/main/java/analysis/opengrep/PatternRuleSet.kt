/*
 * Holds rule filtering options; DEFAULT is one shared instance with nothing disabled, overridden
 * or added.
 */
package analysis.opengrep

import com.altatix.staticanalysis.pattern.PatternRule

class PatternRuleSet(
    val disabledRules: Set<String> = emptySet(),
    val messageOverrides: Map<String, String> = emptyMap(),
    val customRules: List<PatternRule> = emptyList(),
) {
    companion object {
        val DEFAULT = PatternRuleSet()
    }
}
