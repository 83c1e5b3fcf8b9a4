package analysis.opengrep

import com.altatix.staticanalysis.pattern.PatternRule

class PatternRuleSet(
    val excludes: Set<String> = emptySet(),
    val options: Map<String, String> = emptyMap(),
    val patterns: List<PatternRule> = emptyList(),
) {
    companion object {
        /**
         * Shared instance with no excludes, options or patterns.
         */
        val DEFAULT = PatternRuleSet()
    }
}
