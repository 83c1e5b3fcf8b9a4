package com.altatix.staticanalysis

/** What a single analyzer produced: its findings plus notes about what it did. */
data class AnalyzerResult(
    val findings: List<AnalyzerFinding>,
    val notes: List<String> = emptyList(),
    /** File extensions this analyzer covers. */
    val coveredExtensions: Set<String> = emptySet(),
)
