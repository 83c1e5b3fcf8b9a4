package analysis.opengrep

import java.nio.file.Path

/**
 * Only files is required. optionsReport defaults to the shared DEFAULT set.
 */
class ScanConfig(
    val files: List<SourceLines>,
    val packName: Path? = null,
    val optionsReport: PatternRuleSet = PatternRuleSet.DEFAULT,
    val sarifResponse: String? = null,
    val languageTag: String = "",
    val mcpPort: String? = null,
    val thumbnailGenerator: Map<String, String>? = null,
)
