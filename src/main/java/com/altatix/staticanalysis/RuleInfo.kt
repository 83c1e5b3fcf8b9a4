package com.altatix.staticanalysis

/** Metadata for an analyzer's rule. */
data class RuleInfo(
    val analyzer: String,
    val id: String,
    val title: String,
    val severity: String,
    val message: String,
    /** Optional source of the rule. */
    val source: String? = null,
) {
    /** The key in the form `analyzer/id`. */
    val key get() = "$analyzer/$id"
}
