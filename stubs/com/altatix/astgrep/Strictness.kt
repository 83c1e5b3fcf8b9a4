package com.altatix.astgrep

// SKELETON
enum class Strictness { CST, SMART, AST, RELAXED, SIGNATURE }
