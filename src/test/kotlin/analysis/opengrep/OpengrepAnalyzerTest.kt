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
    fun `request input reaching a shell is found with its flow, an unscanned file is named`() {
        val result = OpengrepAnalyzer().analyze(
            ScanConfig(listOf(SourceLines("app.py", app, setOf(4)), SourceLines("tool.rb", listOf("system(x)"), setOf(1)))),
        ) { false }
        val finding = result.findings.single()
        assertEquals("app.py" to 4, finding.file to finding.line)
        assertEquals("request-input-to-shell", finding.rule)
        assertEquals(true, finding.message.endsWith("\n\nFlow: app.py:3 → app.py:4"))
        assertEquals(listOf("tool.rb was not scanned."), result.notes)
    }

    @Test
    fun `a run that overruns or fails ends as the report's error`() {
        fun errors(runner: ProcessRunner) = runBlocking {
            AnalysisRunner(listOf(OpengrepAnalyzer(runner))).analyze(ScanConfig(listOf(SourceLines("app.py", app, setOf(4)))))
        }.errors
        assertEquals(
            listOf("Data flow: it ran past 30s and was ended."),
            errors { _, _ -> throw ProcessException.ProcessTimeoutException("late") },
        )
        assertEquals(listOf("Data flow"), errors { _, _ -> ProcessResult(2, "bad config") })
    }
}
