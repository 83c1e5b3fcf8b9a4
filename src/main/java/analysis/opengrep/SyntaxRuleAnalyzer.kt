package analysis.opengrep

import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import java.util.TreeSet

/**
 * Finds reviewable correctness hazards in code the grammars can parse.
 *
 * Each supported file is parsed once with its tree-sitter grammar. The changed lines are
 * intersected with each AST node's line span, and a finding is emitted only when a rule
 * query matches a named node whose span contains a changed line. The match itself is
 * decided by the syntax tree; changed lines only scope where findings surface.
 */
class SyntaxRuleAnalyzer(
    private val rules: List<LanguageConfig> = SyntaxRules.syntaxRules,
    private val maxFileChars: Int = 2_000_000,
) : Analyzer {
    override val id = "syntax"
    override val name = "Syntax rules"
    override val enabledByDefault = true

    private val supportedLanguages = rules.flatMap { it.grammars }.toSet()

    override fun appliesTo(path: String): Boolean = LanguageDetector.detectLanguage(path) { "" } in supportedLanguages

    override fun findIssues(
        scan: ScanConfig,
        isCancelled: () -> Boolean,
    ): List<AnalyzerFinding> = analyze(scan, isCancelled).findings

    override fun analyze(
        scan: ScanConfig,
        isCancelled: () -> Boolean,
    ): AnalyzerResult {
        val downloaded = LanguageDetector.getDownloadedLanguages()
        val findings = mutableListOf<AnalyzerFinding>()
        val notes = mutableListOf<String>()
        val skippedLanguages = sortedMapOf<String, Int>()
        for (file in scan.files) {
            if (isCancelled()) {
                notes +=
                    "Cancelled before ${file.path}; later files were not checked."
                break
            }
            // Files with no changed lines can yield nothing, so they are skipped before joining
            // and parsing.
            if (file.lineNumbers.isEmpty()) continue
            val content = file.lines.joinToString("\n")
            val lang = LanguageDetector.detectLanguage(file.path) { content } ?: continue
            val fileRules = rules.filter { lang in it.grammars }
            if (fileRules.isEmpty()) continue
            // Missing grammars are counted per language and reported once after the loop.
            if (lang !in downloaded) {
                skippedLanguages.merge(lang, 1, Int::plus)
                continue
            }
            if (content.length > maxFileChars) {
                notes +=
                    "${file.path} is too large to parse " +
                    "(${content.length / 1024} KB); its syntax rules were skipped."
                continue
            }
            val changedLines = TreeSet(file.lineNumbers)
            val ctx =
                try {
                    MatchContext(lang, content)
                } catch (e: Exception) {
                    System.err.println(
                        "Static analysis: ${file.path} could not be parsed: $e",
                    )
                    notes += "${file.path} could not be parsed, so its syntax rules were skipped."
                    continue
                }
            findings += collectFindings(ctx, file, changedLines, fileRules, isCancelled)
            unparsedReport(ctx, file.path, changedLines)?.let { notes += it }
        }
        skippedLanguages.forEach { (lang, count) ->
            val name = LanguageDetector.getDisplayNames()[lang] ?: lang
            notes +=
                "The $name grammar is not downloaded, so $count " +
                "${if (count == 1) "file was" else "files were"} not checked by syntax rules. " +
                "Open the folder once while online, or run `wtfcode grammars`."
        }
        return AnalyzerResult(findings, notes)
    }

    private fun collectFindings(
        ctx: MatchContext,
        file: SourceLines,
        changedLines: TreeSet<Int>,
        candidates: List<LanguageConfig>,
        isCancelled: () -> Boolean,
    ): List<AnalyzerFinding> {
        val inTestFile = TestFileMatcher.matchesTestPath(file.path)
        val isHeader = LanguageDetector.isHeaderExtension(file.path)
        val active =
            candidates.mapNotNull { rule ->
                if (rule.headerOnly && !isHeader) return@mapNotNull null
                if (rule.tests == false && inTestFile) return@mapNotNull null
                // Test-only rules are dropped outside test files, except in Rust, where test code
                // can sit inline and is judged per node below.
                if (rule.tests == true && !inTestFile && ctx.language != "rust") {
                    return@mapNotNull null
                }
                rule.getGrammar(ctx.language)?.let { rule to it }
            }
        if (active.isEmpty()) return emptyList()
        // One finding per (rule, line): the first match recorded for the line owns it.
        val found = mutableMapOf<Pair<String, Int>, AnalyzerFinding>()
        // Iterative pre-order walk; children visited in document order so the first match
        // recorded for a (rule, line) pair is the one a recursive walk would have chosen.
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(ctx.root)
        // Cancellation stops the walk early, and whatever was found so far is still returned.
        while (stack.isNotEmpty() && !isCancelled()) {
            val node = stack.removeLast()
            // ERROR and missing nodes are dropped together with their subtree, so nothing inside
            // an unparsed region is ever matched.
            if (node.type == "ERROR" || node.isMissing) {
                continue
            }
            val line = changedLines.ceiling(node.startRow)?.takeIf { it <= node.endRow } ?: continue
            // A node containing errors is not matched itself, but its children are still walked.
            if (node.isNamed && !node.hasError) {
                for ((rule, grammar) in active) {
                    ctx.match(node, grammar) ?: continue
                    // A rule with a tests flag fires only when the node's test status equals that
                    // flag.
                    if (rule.tests != null && isInTestCode(ctx, node, inTestFile) != rule.tests) {
                        continue
                    }
                    if (rule.notSafetyCommented && hasSafetyComment(file.lines, node.startRow)) {
                        continue
                    }
                    found.putIfAbsent(
                        rule.id to line,
                        AnalyzerFinding(
                            analyzer = this.id,
                            rule = rule.id,
                            title = rule.title,
                            file = file.path,
                            line = line,
                            message = rule.message,
                            severity = rule.severity,
                        ),
                    )
                }
            }
            for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
        }
        return found.values.toList()
    }

    /** Test gating: a test file, or in Rust code under a `cfg(test)` module or a `#[test]` function. */
    private fun isInTestCode(
        ctx: MatchContext,
        node: SyntaxNode,
        inTestFile: Boolean,
    ): Boolean {
        if (inTestFile) return true
        if (ctx.language != "rust") return false
        // The node and every ancestor are checked, so code nested anywhere inside a test module or
        // function counts.
        for (n in sequenceOf(node) + node.ancestors()) {
            if (n.type == "mod_item" &&
                attributesAbove(ctx, n).any { it.filterNot(Char::isWhitespace).contains("cfg(test)") }
            ) {
                return true
            }
            if (n.type == "function_item" &&
                attributesAbove(ctx, n).any { it.startsWith("#[test") || it.contains("::test") }
            ) {
                return true
            }
        }
        return false
    }

    private fun attributesAbove(
        ctx: MatchContext,
        node: SyntaxNode,
    ): List<String> {
        val parent = node.parent ?: return emptyList()
        val siblings = parent.children
        val anchor = siblings.indexOf(node)
        // Covers both a first child and a node that is not found (-1).
        if (anchor <= 0) return emptyList()
        val attributes = mutableListOf<String>()
        for (i in anchor - 1 downTo 0) {
            val sibling = siblings[i]
            when {
                sibling.type == "attribute_item" -> attributes += ctx.textOf(sibling)
                // Unnamed siblings and siblings with errors are passed over. The first clean named
                // sibling ends the attribute run.
                sibling.isNamed && !sibling.hasError -> break
            }
        }
        return attributes
    }

    /** A notSafetyCommented finding is suppressed when a `SAFETY:` comment sits on its line
     * or in the comment block directly above it. */
    private fun hasSafetyComment(
        lines: List<String>,
        row: Int,
    ): Boolean {
        // Rows are 1-based here, so this index is the match's own line.
        if (lines.getOrNull(row - 1).orEmpty().contains("SAFETY:")) return true
        var i = row - 1 // 1-based number of the line directly above the match
        // Walks up only the contiguous comment block. Attribute lines count as part of it, so an
        // attribute between the comment and the code does not break the block.
        while (i >= 1 && isCommentLine(lines.getOrNull(i - 1).orEmpty().trim())) {
            if ("SAFETY:" in lines[i - 1]) return true
            i--
        }
        return false
    }

    private fun isCommentLine(trimmed: String) =
        trimmed.startsWith("//") || trimmed.startsWith("/*") ||
            trimmed.startsWith("*") || trimmed.startsWith("#[")

    /** Outermost `ERROR` subtrees overlapping a changed line mean part of the change did
     * not get checked, which is worth saying out loud; code in an unparsed region cannot
     * be flagged. */
    private fun unparsedReport(
        ctx: MatchContext,
        path: String,
        changedLines: TreeSet<Int>,
    ): String? {
        // A parse without errors cannot have unparsed regions.
        if (!ctx.hasErrors) return null
        val regions = mutableListOf<SyntaxNode>()
        val stack = ArrayDeque<SyntaxNode>()
        stack.addLast(ctx.root)
        // Only ERROR subtrees overlapping a changed line are reported.
        while (stack.isNotEmpty()) {
            val node = stack.removeLast()
            if (changedLines.ceiling(node.startRow)?.takeIf { it <= node.endRow } == null) continue
            // Only the outermost ERROR is kept. Nested ERROR nodes are not descended into or
            // listed separately.
            if (node.type == "ERROR") {
                regions += node
            } else {
                for (i in node.children.indices.reversed()) stack.addLast(node.children[i])
            }
        }
        if (regions.isEmpty()) return null
        // At most three regions are listed.
        val lines = regions.take(3).joinToString { describeLines(it) }
        return "$path has code the ${LanguageDetector.getDisplayNames()[ctx.language]} " +
            "grammar could not parse (lines $lines); syntax rules skipped it."
    }

    private fun describeLines(node: SyntaxNode): String =
        if (node.startRow == node.endRow) {
            "${node.startRow}"
        } else {
            "${node.startRow}-${node.endRow}"
        }
}
