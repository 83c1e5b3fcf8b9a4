// Stand-in for the gitleaks secret-scanning library (which can't be had): the detector that runs a
// config's rules over a file's text, and the `.gitleaksignore` list it drops findings by.
package com.altatix.gitleaks

import java.nio.file.Files
import java.nio.file.Path
import kotlin.math.ln

/** A file's text; its first line has number [startLine]. */
class Fragment(val raw: String, val filePath: String, val startLine: Int)

/** One rule match on lines [startLine]..[endLine]; a path-only rule matches the whole file ([isFileMatch]). */
class Finding(val ruleId: String, val startLine: Int, val endLine: Int, val isFileMatch: Boolean = false)

class ScanOptions(val ignore: IgnoreList)

/** Finding fingerprints (`file:rule-id:line`) to leave out. */
class IgnoreList private constructor(private val fingerprints: Set<String>) {
    fun ignores(filePath: String, finding: Finding): Boolean =
        "$filePath:${finding.ruleId}:${finding.startLine}" in fingerprints

    companion object {
        private val EMPTY = IgnoreList(emptySet())

        /** Reads a `.gitleaksignore`: one fingerprint a line, `#` starts a comment. */
        fun read(path: Path): IgnoreList =
            IgnoreList(Files.readAllLines(path).map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.toSet())

        fun empty(): IgnoreList = EMPTY
    }
}

class Detector private constructor(private val config: GitleaksConfig, private val options: ScanOptions) {
    fun config(): GitleaksConfig = config

    /** Every rule's matches in [fragment], less the ignored ones; stops, with what it has, once [isCancelled]. */
    fun detect(fragment: Fragment, isCancelled: () -> Boolean): List<Finding> {
        val matches = mutableListOf<Pair<Rule, IntRange?>>()
        for (rule in config.allRules()) {
            if (isCancelled()) break
            if (rule.path != null && !rule.path.containsMatchIn(fragment.filePath)) continue
            if (rule.regex == null) {
                matches += rule to null
                continue
            }
            for (match in rule.regex.findAll(fragment.raw)) {
                if (rule.entropy > 0 && !looksRandom(match.groups[1]?.value ?: match.value, rule.entropy)) continue
                matches += rule to match.range
            }
        }
        val exact = matches.filter { (rule, range) -> rule.entropy == 0.0 && range != null }.map { it.second!! }
        return matches
            .filterNot { (rule, range) -> rule.entropy > 0 && exact.any { range!!.first <= it.last && it.first <= range.last } }
            .map { (rule, range) ->
                if (range == null) {
                    Finding(rule.id, fragment.startLine, fragment.startLine, isFileMatch = true)
                } else {
                    Finding(rule.id, lineAt(fragment, range.first), lineAt(fragment, range.last))
                }
            }
            .filterNot { options.ignore.ignores(fragment.filePath, it) }
    }

    private fun lineAt(fragment: Fragment, offset: Int): Int =
        fragment.startLine + (0 until offset).count { fragment.raw[it] == '\n' }

    private fun looksRandom(value: String, floor: Double): Boolean {
        if (placeholder.containsMatchIn(value)) return false
        val entropy = value.groupingBy { it }.eachCount().values.sumOf { count ->
            val p = count.toDouble() / value.length
            -p * ln(p) / ln(2.0)
        }
        return entropy >= floor
    }

    companion object {
        private val placeholder = Regex("""(?i)example|placeholder|changeme|change_me|dummy|sample|replace|your|xxxx|redacted""")

        fun create(config: GitleaksConfig, options: ScanOptions): Detector = Detector(config, options)

        fun withDefaults(): Detector = create(GitleaksConfig.defaultConfig(), ScanOptions(IgnoreList.empty()))
    }
}
