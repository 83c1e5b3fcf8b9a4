package analysis.opengrep

/** Splits text into SQL statements by top-level `;`, skipping comments, string literals, and blank statements. */
object StatementSplitter {
  /** One top-level statement and the file lines it spans. */
  class Statement(val text: String, val startLine: Int, val endLine: Int)

  /** Splits [lines] into statements by top-level `;`, skipping comments and string literals, and dropping blank statements. */
  fun splitStatements(lines: List<String>): List<Statement> {
    val result = mutableListOf<Statement>()
    val current = StringBuilder()
    var startLine = -1
    /**
     * The last line with non-whitespace text, used only for a trailing statement without ";".
     */
    var statementEnd = -1
    var quote: Char? = null
    var inBlockComment = false
    lines.forEachIndexed { i, line ->
      val lineNumber = i + 1
      var j = 0
      while (j < line.length) {
        val c = line[j]
        val next = line.getOrNull(j + 1)
        when {
          // Block-comment state carries across lines, and nothing inside is kept, including ";".
          inBlockComment ->
            if (c == '*' && next == '/') {
              inBlockComment = false
              j++
            }
          quote != null -> {
            current.append(c)
            if (!c.isWhitespace()) statementEnd = lineNumber
            if (c == quote) quote = null
          }
          c == '-' && next == '-' -> break // rest of the line is a comment
          c == '/' && next == '*' -> {
            inBlockComment = true
            j++
          }
          c == ';' -> {
            if (startLine > 0 && current.isNotBlank()) {
              result += Statement(current.toString().trim(), startLine, lineNumber)
            }
            current.clear()
            startLine = -1
          }
          else -> {
            if (c == '"' || c == '\'' || c == '`') quote = c
            if (startLine < 0 && !c.isWhitespace()) startLine = lineNumber
            if (!c.isWhitespace()) statementEnd = lineNumber
            current.append(c)
          }
        }
        j++
      }
      // Keeps line breaks inside multi-line statements; each statement is trimmed when emitted.
      current.append('\n')
    }
    /**
     * A last statement without ";" ends on its last line with non-whitespace text, not the file's
     * last line.
     */
    if (startLine > 0 && current.isNotBlank()) {
      result += Statement(current.toString().trim(), startLine, statementEnd)
    }
    return result
  }
}
