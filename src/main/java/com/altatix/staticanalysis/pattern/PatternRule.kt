package com.altatix.staticanalysis.pattern

import analysis.opengrep.BudgetedText
import analysis.opengrep.LanguageDetector
import analysis.opengrep.TestFileMatcher
import kotlin.text.MatchResult
import kotlin.text.Regex

/**
 * A regex-backed textual rule: a file's text is scanned with [pattern] and every hit is
 * confirmed by [accept]. [appliesTo] decides which file paths the rule is run on.
 */
data class PatternRule(
    val id: String,
    val title: String,
    val severity: String,
    val pattern: Regex,
    val message: String,
    /** Lowercase extensions this applies to (e.g. `.kt`); empty = every file. */
    val extensions: Set<String> = emptySet(),
    /** `true` = test files only, `false` = non-test files, `null` (default) = any file. */
    val tests: Boolean? = null,
    /** true = run only on files whose language is not detected. */
    val syntaxless: Boolean = false,
    /** true = run only on `.sql` files. */
    val statement: Boolean = false,
    /** Post-match confirmation beyond the regex. Defaults to accept-all. */
    val accept: (MatchResult) -> Boolean = { true },
    /** true = scan a [BudgetedText] wrapper of the text instead of the raw text. */
    val guarded: Boolean = false,
) {
    /**
     * Path-scope predicate: the extension filter, the `.sql`-only [statement] gate, the
     * undetected-language [syntaxless] gate and the [tests] path gate must all pass.
     */
    fun appliesTo(path: String): Boolean {
        val lower = path.lowercase()
        // Matched against the lowercased path, so extensions must be lowercase; `Main.KT` then
        // passes `.kt`.
        if (extensions.isNotEmpty() && extensions.none { lower.endsWith(it) }) return false
        if (statement && !lower.endsWith(".sql")) return false
        // The rule is skipped whenever the detector reports any language for the path.
        if (syntaxless && LanguageDetector.detectLanguage(path) { "" } != null) return false
        // With null the test-path check is skipped; otherwise the path's test status must equal
        // tests.
        return tests == null || tests == TestFileMatcher.matchesTestPath(path)
    }

    fun matches(text: String): Boolean {
        val target = if (guarded) BudgetedText(text, id) else text
        // findAll is lazy and any stops at the first hit that accept confirms, so later matches
        // are never computed or passed to accept.
        return pattern.findAll(target).any(accept)
    }
}
