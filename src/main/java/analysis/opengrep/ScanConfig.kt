package analysis.opengrep

import java.nio.file.Path

/**
 * Only files is required. filter defaults to the shared DEFAULT set.
 */
class ScanConfig(
    val files: List<SourceLines>,
    val root: Path? = null,
    val filter: PatternRuleSet = PatternRuleSet.DEFAULT,
    val label: String? = null,
    val languageTag: String = "",
    val mcpPort: String? = null,
    val thumbnailGenerator: Map<String, String>? = null,
)
