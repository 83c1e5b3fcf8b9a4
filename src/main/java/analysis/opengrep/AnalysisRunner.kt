package analysis.opengrep

import com.altatix.staticanalysis.AnalysisReport
import com.altatix.staticanalysis.AnalyzerResult

import java.time.Duration
import java.util.concurrent.CancellationException

import kotlin.comparisons.compareBy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.job
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs the analyzers concurrently; custom repository rules are treated as one more.
 *
 * The contract here is **graceful failure**:
 *
 *   an analyzer that can't run *pulls itself out* and the analysis continues without it.
 *
 * Failure is reported as [AnalysisReport.errors] instead of silently returning fewer findings,
 * which would look like "all clear".
 *
 * The rule lives in exactly one place — [runRule]'s catch — and both entry points funnel through
 * it: [analyze] waits on the handle from [analyzeAsync] with a bounded
 * [AnalysisHandle.awaitWithTimeout].
 */
class AnalysisRunner(
    val rules: List<Analyzer>,
    private val timeout: Duration = Duration.ofSeconds(30),
) {
    // SupervisorJob: one failing child does NOT cancel its siblings OR the scope itself — the scope
    // has to outlive any single analyzeAsync call so the runner stays reusable.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Starts the analysis without blocking and returns a handle to its result. */
    fun analyzeAsync(config: ScanConfig): AnalysisHandle {
        // Keep only the rules that apply to at least one file. A rule whose check throws is
        // dropped and its failure collected as an error.
        val applicabilityErrors = ArrayList<String>()
        val applicable = buildList {
            val catalog = if (config.filter.customRules.isEmpty()) rules
            else rules + PatternAnalyzer(
                config.filter.customRules,
                id = "custom",
                name = "This repository's rules"
            )
            for (rule in catalog) {
                val applies = try {
                    config.files.any { rule.appliesTo(it.path) }
                } catch (t: Throwable) {
                    // A rule whose appliesTo throws counts as not applying, so it is left out of
                    // the run.
                    applicabilityErrors += describeFailure(rule, t); false
                }
                if (applies) add(rule)
            }
        }
        // When nothing applies, no coroutine is started, but applicability errors are still
        // returned.
        if (applicable.isEmpty()) {
            return AnalysisHandle.fromReport(
                if (applicabilityErrors.isEmpty()) AnalysisReport.EMPTY else AnalysisReport(errors = applicabilityErrors)
            )
        }
        val started = System.nanoTime()
        // Runs every applicable rule in parallel on [scope].
        val deferred = scope.async {
            // runRule turns everything except cancellation into an outcome, so one analyzer's
            // failure doesn't fail awaitAll.
            val results = applicable.map { rule -> async { runRule(rule, config) } }.awaitAll()
            val errors = applicabilityErrors + results.mapNotNull { it.error }
            // File extensions covered by the analyzers that ran.
            val covered = results.flatMap { it.result?.coveredExtensions ?: emptySet() }.toSet()
            val merged = results.flatMap { r ->
                val fs = r.result?.findings ?: emptyList()
                // An experimental rule's finding on "src/Main.KT" is dropped if "kt" is covered. A
                // file with no dot yields "" and is kept unless "" is covered.
                if (r.rule.isExperimental && covered.isNotEmpty()) {
                    // Overlap dedup: drop an experimental finding on a covered language; precise wins.
                    fs.filter { it.file.substringAfterLast('.', "").lowercase() !in covered }
                } else fs
            }
            // Dedupe identical findings, then apply the configured overrides — disable / rewrite
            // the message — to the matching findings.
            val deduped = merged.distinctBy { listOf(it.analyzer, it.rule, it.file, it.side, it.line) }
            // Disabling runs after dedup, so the hidden count above counts each duplicate once.
            val kept = deduped.filterNot { "${it.analyzer}/${it.rule}" in config.filter.disabledRules }
            val shown = kept.map { f ->
                val rewritten = config.filter.messageOverrides["${f.analyzer}/${f.rule}"]
                if (rewritten != null) f.copy(message = rewritten) else f
            }
            // The sort is stable, so findings on the same file and line keep their merged order.
            val ordered = shown.sortedWith(compareBy({ it.file }, { it.line }))
            val ruleNames = applicable.map { it.name }
            // Integer division truncates: 1,999,999 ns reports as 1 ms. The applicability check is
            // not timed.
            val ms = (System.nanoTime() - started) / 1_000_000
            // Merge the rules' notes, each prefixed with its rule so the reader knows where the
            // note came from.
            val notes = results.flatMap { r ->
                (r.result?.notes ?: emptyList()).map { "${r.rule.name}: $it" }
            }
            // The last argument counts findings hidden by disabledRules: the rewrite keeps the
            // size, so only the disable step shrinks the list.
            AnalysisReport(
                ordered,
                ruleNames,
                errors,
                ms,
                notes,
                deduped.size - shown.size
            )
        }
        return AnalysisHandle(deferred)
    }

    /** Suspends until the analysis is done, with a hard timeout. */
    suspend fun analyze(config: ScanConfig): AnalysisReport {
        val handle = analyzeAsync(config)
        // The outer wait is one second longer than the per-analyzer budget (30s gives 31s), so a
        // slow analyzer is reported through its own timeout error first. This whole-run error
        // appears only if the run itself overran, and the run is then cancelled.
        return handle.awaitWithTimeout(timeout.plusSeconds(1))
            ?: AnalysisReport(errors = listOf("analysis ran past ${timeout.seconds}s")).also { handle.cancel() }
    }

    /**
     * The one place the contract is applied — see the class doc. A thrown [Exception] becomes a
     * human [RuleOutcome.error]; cancellation is the one exception we never swallow (rethrow it
     * so structured concurrency still works). A `null` result (the analyzer overran the budget) is
     * also surfaced as an error, not silently dropped.
     */
    private suspend fun runRule(rule: Analyzer, config: ScanConfig): RuleOutcome = try {
        // Bound each analyzer: one that stops cooperating must not pin a thread for the session.
        val result = withTimeoutOrNull(timeout.toMillis()) {
            // Lets the analyzer poll whether this run was cancelled, including by the timeout.
            val job = coroutineContext.job
            rule.analyzeAsync(config) { job.isCancelled }
        }
        if (result == null) RuleOutcome(rule, null, "${rule.name}: ran past ${timeout.seconds}s")
        else RuleOutcome(rule, result, null)
    } catch (cancelled: CancellationException) {
        // This catch must stay above the Exception catch: CancellationException is an Exception
        // and would otherwise be swallowed as a rule failure.
        throw cancelled // structured concurrency — never swallow a cancel
    } catch (t: Exception) {
        RuleOutcome(rule, null, describeFailure(rule, t))
    }

    /**
     * A readable one-liner for the errors. An [AnalysisException] gets the rule's name and its
     * message; anything unexpected is logged to stderr and shortened to the rule's name.
     */
    private fun describeFailure(rule: Analyzer, t: Throwable): String = when (t) {
        is AnalysisException -> "${rule.name}: ${t.message}"
        else -> {
            System.err.println("Static analysis: ${rule.name} failed: $t")
            rule.name
        }
    }

    /**
     * As built in runRule, exactly one of result and error is non-null.
     */
    private class RuleOutcome(
        val rule: Analyzer,
        val result: AnalyzerResult?,
        val error: String?
    )

    companion object
}
