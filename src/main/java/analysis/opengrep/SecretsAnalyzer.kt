package analysis.opengrep

import com.altatix.gitleaks.ConfigException
import com.altatix.gitleaks.Detector
import com.altatix.gitleaks.Finding
import com.altatix.gitleaks.Fragment
import com.altatix.gitleaks.GitleaksConfig
import com.altatix.gitleaks.IgnoreList
import com.altatix.gitleaks.Rule
import com.altatix.gitleaks.ScanOptions
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.RuleInfo

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/** The secrets analyzer, backed by gitleaks. */
class SecretsAnalyzer : Analyzer {
  override val id: String = "secrets"

  override val name: String = "Secrets"

  override fun findIssues(config: ScanConfig, isCancelled: () -> Boolean): List<AnalyzerFinding> =
    analyze(config, isCancelled).findings

  override fun analyze(config: ScanConfig, isCancelled: () -> Boolean): AnalyzerResult {
    // Notes about unreadable or unusable settings files collect here and are returned alongside
    // the findings.
    val messages = mutableListOf<String>()
    val detector = loadDetector(config.root, messages)
    val results = mutableListOf<AnalyzerFinding>()
    for (file in config.files) {
      if (isCancelled()) break
      // With no line numbers, toAnalyzerFinding can never pick a line, so every match would be
      // dropped anyway.
      if (file.lineNumbers.isEmpty()) continue
      // startLine = 1 makes the detector's line numbers match the file's own 1-based line numbers.
      val fragment =
        Fragment(raw = file.lines.joinToString(separator = "\n", postfix = "\n"), filePath = file.path, startLine = 1)
      // Cancellation is checked before each file and also handed to the detector, so a long file
      // can stop early.
      for (found in detector.detect(fragment, isCancelled)) {
        toAnalyzerFinding(file, found, detector.config())?.let { results += it }
      }
    }
    return AnalyzerResult(results, messages)
  }

  /**
   * Converts one gitleaks match to an [AnalyzerFinding]. Dropped when the rule is not in [config], when a
   * generic rule matches in a test file, or when the match sits outside the file's line numbers.
   */
  private fun toAnalyzerFinding(file: SourceLines, finding: Finding, config: GitleaksConfig): AnalyzerFinding? {
    val rule = config.rulesById()[finding.ruleId] ?: return null
    // Generic rules are skipped in test files.
    if (isGeneric(rule) && TestFileMatcher.matchesTestPath(file.path)) return null
    val line =
      if (!finding.isFileMatch) {
        (finding.startLine..finding.endLine).firstOrNull { it in file.lineNumbers }
      } else if (file.lines.isNotEmpty() && (1..file.lines.size).all { it in file.lineNumbers }) {
        1
      } else {
        null
      }
    return line?.let {
      AnalyzerFinding(
        analyzer = id,
        rule = rule.id,
        title = humanTitle(rule.id),
        file = file.path,
        line = it,
        message = buildDescription(rule),
        severity = severityOf(rule),
      )
    }
  }

  /**
   * Builds the detector from the root's `.gitleaks.toml` and `.gitleaksignore`; a file that cannot be read or
   * used is noted in [messages], and the defaults are used instead.
   */
  private fun loadDetector(root: Path?, messages: MutableList<String>): Detector {
    // Without a root there is nowhere to look for settings, so no messages are added.
    if (root == null) return defaultDetector
    val ignoreFile = root.resolve(".gitleaksignore").takeIf { Files.isRegularFile(it) }
    val ignoreList =
      ignoreFile?.let {
        try {
          IgnoreList.read(it)
        } catch (e: IOException) {
          messages += ".gitleaksignore could not be read, so no finding was ignored by it."

          null
        }
      } ?: IgnoreList.empty()
    val configFile = root.resolve(".gitleaks.toml").takeIf { Files.isRegularFile(it) }
    val config =
      configFile?.let {
        try {
          // The root is passed for both path arguments of load.
          GitleaksConfig.load(it, root, root).build(".gitleaks.toml")
        } catch (error: ConfigException) {
          messages += ".gitleaks.toml could not be used (${error.message}); the default rules were used instead."

          null
        } catch (error: IOException) {
          messages += ".gitleaks.toml could not be read, so the default rules were used instead."

          null
        }
      }
    // With no usable config and the empty ignore list, the default detector is enough.
    if (config == null && ignoreList === IgnoreList.empty()) return defaultDetector

    // A readable ignore file without a usable config still pairs the default rules with that
    // ignore list.
    return Detector.create(config ?: GitleaksConfig.defaultConfig(), ScanOptions(ignore = ignoreList))
  }

  companion object {
    /**
     * Used by humanTitle for exact, lowercase word matches; for example, "github-pat" becomes
     * "GitHub PAT".
     */
    private val abbreviations =
      mapOf(
        "api" to "API",
        "aws" to "AWS",
        "gcp" to "GCP",
        "jwt" to "JWT",
        "pat" to "PAT",
        "id" to "ID",
        "url" to "URL",
        "ssh" to "SSH",
        "oauth" to "OAuth",
        "github" to "GitHub",
        "gitlab" to "GitLab",
        "npm" to "npm",
        "pypi" to "PyPI",
        "sendgrid" to "SendGrid",
        "openai" to "OpenAI",
        "iam" to "IAM",
        "mws" to "MWS",
        "pkcs12" to "PKCS#12",
        "sas" to "SAS",
        "ci" to "CI",
        "cli" to "CLI",
        "hmac" to "HMAC",
        "rsa" to "RSA",
        "dsa" to "DSA",
        "ec" to "EC",
        "pgp" to "PGP",
      )

    val ruleInfos: List<RuleInfo> by lazy {
      GitleaksConfig.defaultConfig().allRules().map {
        RuleInfo(
          analyzer = "secrets",
          id = it.id,
          title = humanTitle(it.id),
          severity = severityOf(it),
          message = buildDescription(it),
        )
      }
    }

    /**
     * This is a getter, so Detector.withDefaults() is called on every access instead of being
     * stored.
     */
    private val defaultDetector: Detector
      get() = Detector.withDefaults()

    private fun isGeneric(rule: Rule): Boolean = rule.id.contains("generic", ignoreCase = true)

    /**
     * Any rule whose id contains "generic", in any case, is a concern; every other rule is a
     * blocker.
     */
    fun severityOf(rule: Rule): String = if (isGeneric(rule)) "concern" else "blocker"

    fun buildDescription(rule: Rule): String {
      // A rule with an empty description still gets a usable first sentence.
      val summary = rule.description.ifEmpty { "This looks like a secret." }

      return "$summary Remove it, revoke it with its issuer if it was ever real, and read it from the environment or a secret store."
    }

    // Hyphenated rule ids as readable titles ("aws-access-token" -> "AWS Access Token").
    fun humanTitle(ruleId: String): String =
      ruleId
        .split("-")
        .filter { it.isNotEmpty() }
        .joinToString(" ") { word -> abbreviations[word] ?: (word.replaceFirstChar { it.uppercaseChar() }) }
  }
}
