package analysis.opengrep

import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.pattern.PatternRule

/**
 * Runs pattern rules over the reviewed files: line rules on each numbered line,
 * statement rules on each statement. It applies to a path when any rule does.
 *
 * The default rules are [BuiltInPatterns.BUILT_IN_RULES].
 */
class PatternAnalyzer(
    private val rules: List<PatternRule> = BuiltInPatterns.BUILT_IN_RULES,
    override val id: String = "patterns",
    override val name: String = "Patterns",
) : Analyzer {

    override fun appliesTo(path: String): Boolean = rules.any { it.appliesTo(path) }

    override fun findIssues(scan: ScanConfig, cancelled: () -> Boolean): List<AnalyzerFinding> {
        val findings = mutableListOf<AnalyzerFinding>()
        for (file in scan.files) {
            // Cancellation is checked once per file.
            if (cancelled()) return emptyList()
            // This list shadows the analyzer's rules for the rest of the file.
            val rules = rules.filter { it.appliesTo(file.path) }
            // Statement rules match whole statements; the others match line by line.
            val (perStatement, perLine) = rules.partition { it.statement }
            findings += matchLineRules(file, perLine)
            findings += matchRangeRules(file, perStatement)
        }
        return findings
    }

    private fun matchLineRules(file: SourceLines, rules: List<PatternRule>): List<AnalyzerFinding> {
        if (rules.isEmpty()) return emptyList()
        return file.numberedLines().flatMap { (number, text) ->
            rules.asSequence()
                .filter { it.matches(text) }
                .map { it.toFinding(file, number) }
        }.toList()
    }

    // A statement finding is reported on the first numbered line of the statement.
    private fun matchRangeRules(file: SourceLines, rules: List<PatternRule>): List<AnalyzerFinding> {
        if (rules.isEmpty()) return emptyList()
        val lineNumbers = file.lineNumbers.toSortedSet()
        return StatementSplitter.splitStatements(file.lines).flatMap { statement ->
            // A statement whose own lines are unnumbered has no finding: nothing in it has a line to
            // point at.
            val tailSet = lineNumbers.tailSet(statement.startLine)
            val line = tailSet.firstOrNull()?.takeIf { it <= statement.endLine } ?: return@flatMap emptyList()
            rules.filter { it.matches(statement.text) }.map { it.toFinding(file, line) }
        }
    }

    /**
     * The first id is the analyzer's, the second the rule's.
     */
    private fun PatternRule.toFinding(file: SourceLines, line: Int) =
        AnalyzerFinding(this@PatternAnalyzer.id, id, title, file.path, line, message, severity)
}
