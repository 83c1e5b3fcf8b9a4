package analysis.opengrep

class SourceLines(
    val path: String,
    val lines: List<String>,
    val lineNumbers: Set<Int>,
) {
    /**
     * Numbers are 1-based. Numbers beyond lines are skipped, and the output is ascending.
     */
    fun numberedLines(): Sequence<Pair<Int, String>> = lineNumbers.sorted()
        .asSequence()
        .mapNotNull { lineNumber -> lineAt(lineNumber)?.let { line -> lineNumber to line } }

    private fun lineAt(lineNumber: Int): String? = lines.getOrNull(lineNumber - 1)
}
