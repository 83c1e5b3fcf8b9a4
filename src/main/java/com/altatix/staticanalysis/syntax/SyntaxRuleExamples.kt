package com.altatix.staticanalysis.syntax

/** Example snippets a rule should flag and ones it should pass. */
data class SyntaxRuleExamples(
    val flag: List<String> = emptyList(),
    val pass: List<String> = emptyList(),
)
