/*
 * Drives AnalysisRunner with fake analyzers whose scope test and run are lambdas, and checks the
 * merged report. It covers deduplication and ordering, disabled rules counted as muted, message
 * overrides, and failures, overruns and cancellation turned into errors or an exception. Each test
 * awaits analyze under runBlocking, except the last, which works through the handle from
 * analyzeAsync.
 */
package analysis.opengrep

import com.altatix.staticanalysis.AnalyzerFinding
import java.time.Duration
import java.util.concurrent.CancellationException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AnalysisRunnerTest {
    /**
     * By default a fake applies to every path and finds nothing; its run lambda receives the
     * cancellation check handed to findIssues.
     */
    private class Fake(
        override val id: String,
        private val applies: (String) -> Boolean = { true },
        private val run: (() -> Boolean) -> List<AnalyzerFinding> = { emptyList() },
    ) : Analyzer {
        override val name = "Fake $id"
        override fun appliesTo(path: String) = applies(path)
        override fun findIssues(config: ScanConfig, cancelled: () -> Boolean) = run(cancelled)
    }

    /**
     * Every field but analyzer, rule, file and line is fixed, so those four alone tell findings
     * apart; the message is always "m".
     */
    private fun finding(analyzer: String, rule: String, file: String, line: Int) =
        AnalyzerFinding(analyzer, rule, "T", file, line, "m", "concern")

    private val config = ScanConfig(listOf(SourceLines("b.kt", listOf("x"), setOf(1))))

    @Test
    fun `merges findings - dedup, disabled rules, overrides, order and what ran`() {
        val a = Fake("a", run = { listOf(finding("a", "r", "b.kt", 9), finding("a", "r", "b.kt", 9), finding("a", "off", "b.kt", 1)) })
        val b = Fake("b", run = { listOf(finding("b", "r", "a.kt", 5), finding("b", "r", "b.kt", 2)) })
        val skipped = Fake("c", applies = { false })
        // Filter keys are the analyzer id and the rule joined by a slash.
        val filter = PatternRuleSet(disabledRules = setOf("a/off"), messageOverrides = mapOf("b/r" to "rewritten"))
        val report = runBlocking {
            AnalysisRunner(listOf(a, b, skipped)).analyze(ScanConfig(config.files, filter = filter))
        }
        // Five findings go in: the repeated b.kt:9 is kept once and a/off is dropped, leaving
        // three ordered by file then line across both analyzers.
        assertEquals(listOf("a.kt:5", "b.kt:2", "b.kt:9"), report.findings.map { "${it.file}:${it.line}" })
        assertEquals(listOf("rewritten", "rewritten", "m"), report.findings.map { it.message })
        // Only the disabled finding counts as muted; the dropped duplicate does not.
        assertEquals(1, report.muted)
        // The fake whose appliesTo is false is left out of what ran.
        assertEquals(listOf("Fake a", "Fake b"), report.ran)
        assertTrue(report.errors.isEmpty())
    }

    @Test
    fun `failures become errors and the other analyzers still report`() {
        val known = Fake("known", run = { throw AnalysisException("no grammar") })
        val crash = Fake("crash", run = { error("boom") })
        val badScope = Fake("scope", applies = { error("bad") })
        val ok = Fake("ok", run = { listOf(finding("ok", "r", "b.kt", 1)) })
        val report = runBlocking { AnalysisRunner(listOf(known, crash, badScope, ok)).analyze(config) }
        // An AnalysisException adds its message after the analyzer's name, while other failures
        // give the name alone, and the scope failure comes before both run failures.
        assertEquals(listOf("Fake scope", "Fake known: no grammar", "Fake crash"), report.errors)
        assertEquals(1, report.findings.size)
        // An analyzer whose scope check throws is not counted as run.
        val nothing = runBlocking { AnalysisRunner(listOf(badScope)).analyze(config) }
        assertEquals(listOf("Fake scope"), nothing.errors)
        assertTrue(nothing.ran.isEmpty())
    }

    @Test
    fun `an analyzer past its time is ended and reported`() {
        val slow = Fake("slow", run = { Thread.sleep(10_000); emptyList() })
        val report = runBlocking { AnalysisRunner(listOf(slow), Duration.ofSeconds(1)).analyze(config) }
        assertEquals(listOf("Fake slow: ran past 1s"), report.errors)
    }

    @Test
    fun `analyzeAsync hands back a handle that times out and cancels`() {
        val stopped = CountDownLatch(1)
        val spin = Fake("spin", run = { cancelled ->
            try {
                while (!cancelled()) Thread.sleep(5)
            } finally {
                stopped.countDown()
            }
            emptyList()
        })
        val handle = AnalysisRunner(listOf(spin)).analyzeAsync(config)
        // Still running after 100 ms, the handle gives null rather than failing, so it can be
        // awaited again.
        assertNull(runBlocking { handle.awaitWithTimeout(Duration.ofMillis(100)) })
        handle.cancel()
        // The latch proves that cancel reached the analyzer through its cancellation check and
        // ended its loop.
        assertTrue(stopped.await(5, TimeUnit.SECONDS))
        assertThrows(CancellationException::class.java) {
            runBlocking { handle.awaitWithTimeout(Duration.ofSeconds(1)) }
        }
    }
}
