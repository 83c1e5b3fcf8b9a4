/*
 * Tests OpengrepAnalyzer on a short request-to-shell program in each of seven languages, and on
 * process runners that fail. The first test calls analyze directly with a never-cancelled check.
 * The second goes through AnalysisRunner to see how each failure is worded in the report's errors.
 */
package analysis.opengrep

import com.altatix.process.ProcessException
import com.altatix.process.ProcessResult
import com.altatix.process.ProcessRunner
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class OpengrepAnalyzerTest {
    private val app = listOf(
        "import os",
        "from flask import request",
        "name = request.args.get(\"name\")",
        "os.system(\"ls \" + name)",
    )

    @Test
    fun `request input reaching a shell is found with its flow in each language`() {
        val files = mapOf(
            "app.py" to app,
            "handler.go" to listOf("name := r.URL.Query().Get(\"name\")", "exec.Command(\"sh\", \"-c\", \"ls \"+name).Run()"),
            "Ctl.java" to listOf("String name = request.getParameter(\"name\");", "Runtime.getRuntime().exec(\"ls \" + name);"),
            "server.js" to listOf("const name = req.query.name;", "child_process.exec('ls ' + name);"),
            "server.ts" to listOf("const name = req.body.name as string;", "execSync(`ls \${name}`);"),
            "ls.rb" to listOf("name = params[:name]", "system(\"ls #{name}\")"),
            "ls.php" to listOf("\$name = \$_GET['name'];", "system(\"ls \".\$name);"),
        )
        // Each file reviews only its last line, the shell call, and the check after expects one
        // finding per file on exactly that line.
        val result = OpengrepAnalyzer().analyze(
            ScanConfig(files.map { (path, lines) -> SourceLines(path, lines, setOf(lines.size)) }),
        ) { false }
        assertEquals(files.map { (path, lines) -> path to lines.size }.toSet(), result.findings.map { it.file to it.line }.toSet())
        val python = result.findings.single { it.file == "app.py" }
        assertEquals("request-input-to-shell", python.rule)
        assertEquals(true, python.message.endsWith("\n\nFlow: app.py:3 → app.py:4"))
        val catalog = RuleRegistry.allRuleInfos().map { it.key }
        // Every rule reported must be listed in the registry under the opengrep prefix.
        assertEquals(true, result.findings.all { "opengrep/${it.rule}" in catalog })
        assertEquals(emptyList<String>(), result.notes)
    }

    @Test
    fun `a run that overruns or fails ends as the report's error`() {
        fun errors(runner: ProcessRunner) = runBlocking {
            AnalysisRunner(listOf(OpengrepAnalyzer(runner))).analyze(ScanConfig(listOf(SourceLines("app.py", app, setOf(4)))))
        }.errors
        // A timeout exception from the runner becomes a message naming the 30s limit, while a run
        // that exits with 2 leaves only the analyzer's name.
        assertEquals(
            listOf("Data flow: it ran past 30s and was ended."),
            errors { _, _ -> throw ProcessException.ProcessTimeoutException("late") },
        )
        assertEquals(listOf("Data flow"), errors { _, _ -> ProcessResult(2, "bad config") })
    }
}
