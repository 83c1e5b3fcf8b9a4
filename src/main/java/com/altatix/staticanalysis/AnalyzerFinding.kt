package com.altatix.staticanalysis

/**
 * One finding, normalized across every analyzer.
 *
 * @property side which side the finding lives on; defaults to `"head"`.
 */
data class AnalyzerFinding(
    val analyzer: String,
    val rule: String,
    val title: String,
    val file: String,
    val line: Int,
    val message: String,
    val severity: String,
    val side: String = "head",
)
