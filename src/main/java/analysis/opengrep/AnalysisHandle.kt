/*
 * Wraps a pending analysis report so callers can wait for it with a deadline or cancel it.
 */
package analysis.opengrep

import com.altatix.staticanalysis.AnalysisReport
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull

class AnalysisHandle(private val report: Deferred<AnalysisReport>) {
    /**
     * Returns null on timeout, which ends only this wait and leaves the Deferred itself running.
     */
    suspend fun awaitWithTimeout(timeout: Duration): AnalysisReport? = withTimeoutOrNull(timeout.toMillis()) {
        report.await()
    }

    fun cancel() {
        report.cancel()
    }

    companion object {
        fun fromReport(report: AnalysisReport): AnalysisHandle = AnalysisHandle(CompletableDeferred(report))
    }
}
