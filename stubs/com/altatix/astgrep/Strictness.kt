package com.altatix.astgrep

// Replaces the strictness levels of the ast-grep bindings (com.altatix.astgrep), which can't be
// had: the names RuleCompiler parses. What each level does is decided by PatternSource.

/** How closely a structural pattern must match: from every node (CST) to node kinds only (SIGNATURE). */
enum class Strictness { CST, SMART, AST, RELAXED, SIGNATURE }
