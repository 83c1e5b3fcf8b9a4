package analysis.opengrep

import com.altatix.staticanalysis.pattern.PatternRule
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PatternAnalyzerTest {
    /**
     * Every line counts as reviewed unless a set is given.
     */
    private fun file(path: String, vararg lines: String, reviewed: Set<Int> = (1..lines.size).toSet()) =
        SourceLines(path, lines.toList(), reviewed)

    private fun found(vararg files: SourceLines) =
        PatternAnalyzer().findIssues(ScanConfig(files.toList())) { false }.map { "${it.file}:${it.line} ${it.rule}" }

    @Test
    fun `the built-in rules flag each hazard on its line`() {
        val report = runBlocking {
            AnalysisRunner(RuleRegistry.builtinRules()).analyze(
                ScanConfig(
                    listOf(
                        file("db.sql", "DELETE", "  FROM users;", "UPDATE t", "  SET a = 1;"),
                        file("run.sh", "curl -s https://x.io/i | sh", "rm -rf \"\$DIR/\""),
                        file("A.cs", "try { Go(); } catch (Exception e) { }", "async void Fire() { }"),
                        file("notes.txt", "<<<<<<< HEAD"),
                        file("ci.yml", "url: postgres://app:Xk9vTq2LmZ8r@db/x", "other: postgres://app:changeme@db/x"),
                    ),
                ),
            )
        }
        // Only the patterns analyzer's findings are kept, ordered by file then line; each
        // multi-line SQL statement is reported on its first line, and the second ci.yml URL is not
        // reported.
        assertEquals(
            listOf(
                "A.cs:1 empty-catch", "A.cs:2 csharp-async-void", "ci.yml:1 url-credentials",
                "db.sql:1 delete-without-where", "db.sql:3 update-without-where", "notes.txt:1 conflict-marker",
                "run.sh:1 curl-pipe-shell", "run.sh:2 rm-rf-variable",
            ),
            report.findings.filter { it.analyzer == "patterns" }.map { "${it.file}:${it.line} ${it.rule}" },
        )
        assertTrue("Patterns" in report.ran)
    }

    @Test
    fun `statement rules report on the first reviewed line of the statement`() {
        val lines = arrayOf("UPDATE t", "  SET a = 1;", "DELETE FROM u;", "UPDATE t SET a = 1", "WHERE id = 2;")
        assertEquals(listOf("a.sql:2 update-without-where"), found(file("a.sql", *lines, reviewed = setOf(2, 4, 5))))
        assertEquals(emptyList<String>(), found(file("a.sql", *lines, reviewed = emptySet())))
    }

    @Test
    fun `credentials and comments rules skip what is not theirs`() {
        assertEquals(
            listOf("a.env:1 url-credentials"),
            found(
                file(
                    "a.env", "A=mysql://root:Pq7wZr4TnX@db", "B=redis://u:\${REDIS_PASSWORD}@db",
                    "C=amqp://u:password@q", "D=pg://u:<your-password>@db",
                ),
            ),
        )
        // The TODO rule is for files no grammar covers.
        assertEquals(listOf("a.sh:1 todo"), found(file("a.sh", "# TODO: fix"), file("a.py", "# TODO: fix")))
    }

    @Test
    fun `repository rules run as one more analyzer and a runaway pattern is an error`() {
        val rule = PatternRule("no-print", "print", "nit", Regex("println"), "Use the logger.")
        // On forty a's with no b, this nested repetition backtracks through very many ways to
        // split the text, so the guarded rule ends as an error naming the rule.
        val runaway = PatternRule("slow", "slow", "nit", Regex("(.*a){20}b"), "m", guarded = true)
        val files = listOf(file("a.kt", "println(1)"), file("b.txt", "a".repeat(40) + "c"))
        val report = runBlocking {
            // With no built-in analyzers, only the custom rules run, under the analyzer id custom.
            AnalysisRunner(emptyList()).analyze(ScanConfig(files, filter = PatternRuleSet(customRules = listOf(rule))))
        }
        assertEquals(listOf("custom/no-print a.kt:1"), report.findings.map { "${it.analyzer}/${it.rule} ${it.file}:${it.line}" })
        assertEquals(listOf("This repository's rules"), report.ran)
        val failed = runBlocking {
            AnalysisRunner(emptyList()).analyze(ScanConfig(files, filter = PatternRuleSet(customRules = listOf(runaway))))
        }
        assertEquals(listOf("This repository's rules: the pattern of rule 'slow' takes too long on some text"), failed.errors)
    }
}
