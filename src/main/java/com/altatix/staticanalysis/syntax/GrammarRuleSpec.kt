package com.altatix.staticanalysis.syntax

import tools.jackson.databind.JsonNode

/** Rule spec: [rule] is the rule as a JSON tree, [constraints] optional extra constraints,
 *  and [examples] the snippets the rule should flag or pass. */
data class GrammarRuleSpec(
    val rule: JsonNode,
    val constraints: JsonNode? = null,
    val examples: SyntaxRuleExamples = SyntaxRuleExamples(),
)
