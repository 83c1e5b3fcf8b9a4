/*
 * Defines the contract every analyzer implements: findIssues produces findings, and the default
 * analyze wraps them in an AnalyzerResult. analyzeAsync runs that blocking analyze on the
 * analyzer's chosen dispatcher through runInterruptible, so implementers usually supply only id,
 * name and findIssues.
 */
package analysis.opengrep

import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

interface Analyzer {
    val id: String
    val name: String
    val isExperimental: Boolean get() = false
    val enabledByDefault: Boolean get() = true

    fun appliesTo(path: String): Boolean = true

    fun findIssues(config: ScanConfig, cancelled: () -> Boolean): List<AnalyzerFinding>

    fun getSummary(config: ScanConfig): String = ""

    fun analyze(config: ScanConfig, cancelled: () -> Boolean): AnalyzerResult {
        val findings = findIssues(config, cancelled)
        return AnalyzerResult(findings)
    }

    suspend fun analyzeAsync(config: ScanConfig, cancelled: () -> Boolean): AnalyzerResult {
        return analyzeInBackground(this, config, cancelled)
    }

    fun getDispatcher(): CoroutineDispatcher = Dispatchers.Default
}

private suspend fun analyzeInBackground(
    analyzer: Analyzer,
    config: ScanConfig,
    cancelled: () -> Boolean
): AnalyzerResult {
    val dispatcher = analyzer.getDispatcher()
    // runInterruptible interrupts the worker thread if the coroutine is cancelled, alongside the
    // cancelled callback that findIssues implementations poll.
    return runInterruptible(dispatcher) {
        analyzer.analyze(config, cancelled)
    }
}
