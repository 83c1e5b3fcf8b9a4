package com.altatix.gitleaks

import java.nio.file.Path

// SKELETON: filled by the "Secrets" issue.
class Rule(val id: String, val description: String = "")
class Fragment(val raw: String, val filePath: String, val startLine: Int)
class Finding(val ruleId: String, val startLine: Int, val endLine: Int, val isFileMatch: Boolean = false)
class ConfigException(message: String) : Exception(message)
class ScanOptions(val ignore: IgnoreList)
class IgnoreList {
    companion object {
        fun read(path: Path): IgnoreList = TODO()
        fun empty(): IgnoreList = TODO()
    }
}
class GitleaksConfig {
    fun allRules(): List<Rule> = TODO()
    fun rulesById(): Map<String, Rule> = TODO()
    class Loaded { fun build(name: String): GitleaksConfig = TODO() }
    companion object {
        fun defaultConfig(): GitleaksConfig = TODO()
        fun load(file: Path, root: Path, base: Path): Loaded = TODO()
    }
}
class Detector {
    fun config(): GitleaksConfig = TODO()
    fun detect(fragment: Fragment, isCancelled: () -> Boolean): List<Finding> = TODO()
    companion object {
        fun create(config: GitleaksConfig, options: ScanOptions): Detector = TODO()
        fun withDefaults(): Detector = TODO()
    }
}
