package analysis.opengrep

import com.altatix.staticanalysis.syntax.GrammarRuleSpec
import java.util.concurrent.ConcurrentHashMap

class LanguageConfig(
    val id: String,
    val title: String,
    val severity: String,
    val message: String,
    val source: String,
    private val grammarRules: Map<String, GrammarRuleSpec>,
    val tests: Boolean?,
    val headerOnly: Boolean,
    val notSafetyCommented: Boolean
) {
    val grammars: Set<String> get() = grammarRules.keys

    private val grammarCache = ConcurrentHashMap<String, Grammar>()

    fun getGrammar(name: String): Grammar? {
        // Unknown grammar names return null and are not cached.
        val spec = grammarRules[name] ?: return null

        // Each grammar's rule is compiled at most once. If compilation throws, nothing is stored
        // and the next call retries.
        return grammarCache.computeIfAbsent(name) {
            RuleCompiler.compileWithConstraints(name, spec.rule, spec.constraints, id)
        }
    }
}
