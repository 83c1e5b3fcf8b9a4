package com.altatix.staticanalysis

/** The aggregated result of an analysis: every finding plus what ran / failed / took how long. */
data class AnalysisReport(
    val findings: List<AnalyzerFinding> = emptyList(),
    val ran: List<String> = emptyList(),
    val errors: List<String> = emptyList(),
    val millis: Long = 0,
    val notes: List<String> = emptyList(),
    /** Number of findings that were muted. */
    val muted: Int = 0,
) {
    /**
     * Matches file paths by exact string equality, so callers must pass the same path form
     * findings use.
     */
    fun on(path: String): List<AnalyzerFinding> = findings.filter { it.file == path }

    companion object {
        /**
         * Shared instance with no findings, runs, failures or notes, and zero millis and muted.
         */
        val EMPTY = AnalysisReport()
    }
}
