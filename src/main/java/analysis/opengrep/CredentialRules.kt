package analysis.opengrep

import com.altatix.staticanalysis.pattern.PatternRule

import java.util.Locale

import kotlin.math.ln

/** Pattern rules for credentials, with a check that skips placeholders. */
object CredentialRules {
  /**
   * Group 1 is the user name and group 2 the password, which must be 3 to 128 characters.
   */
  private val urlCredentialPattern = Regex("""\b[a-z][a-z0-9+.-]{1,20}://([^/\s:@'"]{1,64}):([^/\s:@'"]{3,128})@[\w.-]+""")

  /** The credential rules; `[^/\s:@'"]` keeps a match on one line. */
  val rules: List<PatternRule> =
    listOf(
      PatternRule(
        id = "url-credentials",
        title = "Credentials in a URL",
        severity = "concern",
        pattern = urlCredentialPattern,
        message =
          "This URL carries a user name and password. Move the password to configuration or a secret store, and rotate it if it was real.",
        accept = { isRealPassword(it) },
      ),
    )

  /** A credential that looks like a real password, not a placeholder or `${ENV_VAR}` reference. */
  private fun isRealPassword(match: MatchResult): Boolean {
    val candidate = match.groupValues[2]
    // Compared in lower case with Locale.ROOT, so "PASSWORD" or "Secret" is rejected the same way
    // under any default locale.
    return isLikelySecret(candidate) && candidate.lowercase(Locale.ROOT) !in setOf("password", "pass", "secret")
  }

  /** True when [value] looks like a real credential rather than a placeholder or an environment-variable name. */
  private fun isLikelySecret(value: String): Boolean =
    !placeholderPattern.containsMatchIn(value) &&
      !envNamePattern.matches(value) &&
      value.toSet().size > 3 &&
      shannonEntropy(value) >= 2.5

  /** Shannon entropy in bits per character. */
  fun shannonEntropy(value: String): Double {
    if (value.isEmpty()) return 0.0
    return value.asSequence().groupingBy { it }.eachCount().values.sumOf { count ->
      val probability = count.toDouble() / value.length

      -probability * ln(probability) / ln(2.0)
    }
  }

  /**
   * The three bracketed forms must span the whole value; "${" and the words may appear anywhere,
   * in any case.
   */
  private val placeholderPattern =
    Regex(
      """(?i)^(\{\{.*}}|<.*>|%\(.*\)s)$|\$\{|example|sample|dummy|placeholder|changeme|change_me|your[_-]|xxxx|\*\*\*|redacted|fake""",
    )

  /** An all-caps name is an environment variable's name, not its value. */
  private val envNamePattern = Regex("""^\$?[A-Z][A-Z0-9_]*$""")
}
