package analysis.opengrep

import com.altatix.staticanalysis.syntax.GrammarRuleSpec
import java.util.concurrent.ConcurrentHashMap

class LanguageConfig(
    val languageId: String,
    val grammarName: String,
    val sourceDirectory: String,
    val libraryPath: String,
    val entryPoint: String,
    private val grammarRules: Map<String, GrammarRuleSpec>,
    val optional: Boolean?,
    val strict: Boolean,
    val caseSensitive: Boolean
) {
    val ruleNames: Set<String> get() = grammarRules.keys

    private val languageCache = ConcurrentHashMap<String, Grammar>()

    fun getLanguage(name: String): Grammar? {
        // Unknown rule names return null and are not cached.
        val spec = grammarRules[name] ?: return null

        // Each rule is compiled at most once per name. If compilation throws, nothing is stored
        // and the next call retries.
        return languageCache.computeIfAbsent(name) {
            RuleCompiler.compileWithConstraints(name, spec.rule, spec.constraints, languageId)
        }
    }
}
