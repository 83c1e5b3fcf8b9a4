// Replaces the Strictness enum of the ast-grep bindings (com.altatix.astgrep), which can't be had:
// the level names RuleCompiler parses. What each level does is decided by PatternSource.
package com.altatix.astgrep

/** How closely a structural pattern must match: from every node (CST) to node kinds only (SIGNATURE). */
enum class Strictness { CST, SMART, AST, RELAXED, SIGNATURE }
