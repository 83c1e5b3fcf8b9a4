/*
 * Runs the opengrep command-line scanner over a snapshot of the files under review and turns its
 * JSON report into findings placed on changed lines. analyzeAsync keeps supported files with
 * changed lines, writes a snapshot and the bundled ruleset into a temporary directory, runs the
 * binary under a timeout, then reads the report's errors, scanned paths and results. Each result's
 * data-flow trace becomes an ordered chain of locations, and the finding lands on the first
 * location that covers a changed line. The companion object loads the ruleset once and finds the
 * binary lazily, so all instances share both.
 */
package analysis.opengrep

import com.altatix.process.DefaultProcessRunner
import com.altatix.process.ProcessException
import com.altatix.process.ProcessRunner
import com.altatix.process.ProcessSpec
import com.altatix.staticanalysis.AnalyzerFinding
import com.altatix.staticanalysis.AnalyzerResult
import com.altatix.staticanalysis.RuleInfo
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.Locale
import kotlin.time.toKotlinDuration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import tools.jackson.databind.JsonNode
import tools.jackson.databind.json.JsonMapper

/**
 * The process runner and timeout are constructor parameters, so a caller can supply its own runner
 * in place of a real process.
 */
@Suppress("TooManyFunctions")
class OpengrepAnalyzer(
    private val runner: ProcessRunner = DefaultProcessRunner(),
    private val timeout: Duration = DEFAULT_TIMEOUT,
) : Analyzer {
    override val id: String = "opengrep"
    override val name: String = "Data flow"

    /**
     * The dispatcher is a companion field, so the limit of two parallel scans holds across all
     * instances.
     */
    override fun getDispatcher(): CoroutineDispatcher = IO_DISPATCHER

    /**
     * Without a located binary no path applies, so analyzeAsync then returns an empty result.
     */
    override fun appliesTo(path: String): Boolean = cachedBinaryPath() != null && languageOf(path) != null

    /**
     * The warnings from analyze are dropped here and only the findings are kept.
     */
    override fun findIssues(
        scan: ScanConfig,
        cancelled: () -> Boolean,
    ): List<AnalyzerFinding> = analyze(scan, cancelled).findings

    /**
     * runBlocking holds the calling thread until analyzeAsync completes.
     */
    override fun analyze(
        scan: ScanConfig,
        cancelled: () -> Boolean,
    ): AnalyzerResult = runBlocking { analyzeAsync(scan, cancelled) }

    override suspend fun analyzeAsync(
        scan: ScanConfig,
        cancelled: () -> Boolean,
    ): AnalyzerResult {
        // Only files this analyzer handles and that have changed lines take part.
        val byPath =
            scan.files.filter {
                // A file with no changed lines is left out because a finding can only be placed on
                // a changed line; associateBy keeps the last entry when a path repeats.
                appliesTo(it.path) && it.lineNumbers.isNotEmpty()
            }.associateBy { it.path }
        val binary = cachedBinaryPath()
        // This check comes before the temporary directory is created, so an empty result leaves
        // nothing on disk.
        if (byPath.isEmpty() || binary == null) return AnalyzerResult(emptyList())

        // Everything the scan writes goes under this one directory, so the finally block can
        // remove it in a single call.
        val workDir = withContext(Dispatchers.IO) { Files.createTempDirectory("wtfcode-opengrep-") }
        return try {
            val sandbox = withContext(Dispatchers.IO) { Files.createDirectory(workDir.resolve("source")) }
            // For example, a.ts and b.py give the set {javascript, python}.
            val languages = byPath.keys.mapNotNullTo(mutableSetOf()) { languageOf(it) }

            val warnings =
                try {
                    withContext(Dispatchers.IO) { ReviewSnapshotWriter.write(scan, sandbox, languages, cancelled) }
                } catch (e: InterruptedException) {
                    // A cancelled review ends with no findings; any other interruption is passed on.
                    if (!cancelled()) throw e
                    // This return sits inside the outer try, so the finally block still deletes
                    // the work directory.
                    return AnalyzerResult(emptyList())
                }.toMutableList()

            // the rules file is kept outside the scanned source tree
            val config = withContext(Dispatchers.IO) { Files.write(workDir.resolve("rules.yaml"), reviewJson) }
            // Only the path is chosen here; opengrep creates the file through --output.
            val report = workDir.resolve("report.json")

            // --dataflow-traces supplies the extra.dataflow_trace read below, and
            // --no-rewrite-rule-ids keeps check_id equal to the ruleset ids that rules.find
            // matches.
            val command =
                listOf(
                    binary.toString(),
                    "scan",
                    "--config",
                    config.toString(),
                    "--enable-interfile",
                    "--project-root",
                    sandbox.toString(),
                    "--dataflow-traces",
                    "--interfile-dedup-by=source-sink",
                    "--no-rewrite-rule-ids",
                    "--no-git-ignore",
                    "-j",
                    "1",
                    "--max-memory=512",
                    "--interfile-timeout=15",
                    "--quiet",
                    "--json",
                    "--output",
                    report.toString(),
                    ".",
                )
            val result =
                try {
                    // With the sandbox as working directory, the "." target and the report's
                    // relative paths refer to the snapshot.
                    runner.run(ProcessSpec(command, sandbox), timeout.toKotlinDuration())
                } catch (_: ProcessException.ProcessTimeoutException) {
                    // With the default timeout the message reads "it ran past 30s and was ended."
                    throw AnalysisException("it ran past ${timeout.seconds}s and was ended.")
                } catch (e: ProcessException) {
                    throw AnalysisException("it could not be run (${e.message}).")
                }
            // Any non-zero exit throws IllegalStateException with the code and trimmed error text,
            // and the report is never read.
            check(result.exitCode == 0) {
                "exit ${result.exitCode}: ${result.errors.trim()}"
            }

            val root =
                withContext(Dispatchers.IO) {
                    val size = Files.size(report)
                    // The size is checked before parsing, so a report over 32 MiB is never loaded
                    // into memory.
                    if (size > MAX_REPORT_BYTES) {
                        throw AnalysisException("the change is too large to follow. Review a smaller one.")
                    }
                    jsonMapper.readTree(report.toFile())
                }
            // A missing "errors" node yields an empty list, and an error without a message becomes
            // "".
            val engineErrors = root.path("errors").values().map { it.path("message").asString("") }
            if (engineErrors.isNotEmpty()) {
                // full messages go to stderr; the review gets a general warning
                System.err.println("Static analysis: data flow scan errors: ${engineErrors.joinToString(" | ")}")
                warnings +=
                    "some code could not be followed, so findings there may be missing."
            }
            // Paths are normalized like the byPath keys, so the set difference compares the same
            // forms.
            val scanned = root.path("paths").path("scanned").values().map { normalizePath(it.asString()) }.toSet()
            // Each reviewed file absent from the scanned list adds its own warning, such as
            // "src/a.py was not scanned."
            for (missed in byPath.keys - scanned) {
                warnings += "$missed was not scanned."
            }

            // A result whose check_id matches no bundled rule, or whose locations touch no changed
            // line of a reviewed file, adds nothing.
            val findings =
                root.path("results").flatMap { r ->
                    val rule = rules.find { it.id == r.path("check_id").asString() } ?: return@flatMap emptyList()
                    // trace steps in order, then the result itself as the sink
                    val locations = mutableListOf<JsonNode>()
                    // collect walks depth-first, so a node's location comes before those of its
                    // children.
                    r.path("extra").path("dataflow_trace").forEach { collect(locations, it) }
                    locations.add(r)
                    // distinct removes repeated file and line pairs; the chain only feeds the
                    // message text.
                    val chain =
                        locations.map {
                            normalizePath(it.path("path").asString()) to it.path("start").path("line").asInt()
                        }.distinct()
                    // the finding goes on the first step that covers a changed line of a reviewed file
                    val (file, line) =
                        locations.firstNotNullOfOrNull { loc ->
                            val candidate = normalizePath(loc.path("path").asString())
                            // The smallest changed line inside the location's start..end lines
                            // wins: a span of 10..14 with changed lines [12, 13, 20] gives 12, and
                            // a file outside the review gives null, so the search moves on.
                            byPath[candidate]?.lineNumbers?.filter { l -> loc.spansLine(l) }?.minOrNull()
                                ?.let { candidate to it }
                        } ?: return@flatMap emptyList()
                    // The flow is added only with two or more distinct steps, for example
                    // "src/a.js:3 → src/b.js:9".
                    val message =
                        if (chain.size > 1) {
                            rule.message +
                                "\n\nFlow: " + chain.joinToString(" → ") { (f, l) -> "$f:$l" }
                        } else {
                            rule.message
                        }
                    // At most one finding comes from each result.
                    listOf(
                        AnalyzerFinding(
                            analyzer = id,
                            rule = rule.id,
                            title = rule.title,
                            file = file,
                            line = line,
                            message = message,
                            severity = rule.severity,
                        ),
                    )
                }
            // The warnings gathered are the snapshot writer's, the engine-error notice and one per
            // unscanned file.
            AnalyzerResult(findings, warnings)
        } finally {
            // This runs on every exit, including the cancellation return and thrown exceptions.
            withContext(Dispatchers.IO) { workDir.toFile().deleteRecursively() }
        }
    }

    /**
     * A trace node without "location" adds nothing itself but is still searched through its
     * children.
     */
    private fun collect(
        into: MutableList<JsonNode>,
        node: JsonNode,
    ) {
        if (node.has("location")) into.add(node.path("location"))
        node.path("children").forEach { collect(into, it) }
    }

    // true when the line lies within the node's start..end lines
    private fun JsonNode.spansLine(line: Int): Boolean =
        path("start").path("line").asInt().let { it <= line && line <= path("end").path("line").asInt() }

    companion object {
        private val DEFAULT_TIMEOUT = Duration.ofSeconds(30)

        /**
         * The cap on the report file size is 32 MiB.
         */
        private const val MAX_REPORT_BYTES = 33_554_432L

        // at most two scans run at once
        private val IO_DISPATCHER = Dispatchers.IO.limitedParallelism(2)

        /**
         * One mapper parses both the ruleset and each report.
         */
        private val jsonMapper: JsonMapper = JsonMapper.builder().build()

        /**
         * The bytes are read once, when the companion object initializes, and are written out as
         * rules.yaml for every scan; requireNotNull makes that initialization fail if the resource
         * is absent.
         */
        private val reviewJson =
            requireNotNull(
                OpengrepAnalyzer::class.java.getResourceAsStream("/opengrep/review.json"),
            ).use {
                it.readBytes()
            }

        // rule metadata taken from the bundled ruleset
        private val rules =
            jsonMapper.readTree(reviewJson).path("rules").values().map { rule ->
                RuleInfo(
                    analyzer = "opengrep",
                    id = rule.path("id").asString(),
                    title = rule.path("metadata").path("title").asString(),
                    severity = "concern",
                    message = rule.path("message").asString(),
                )
            }

        /**
         * The metadata comes from the same bytes handed to opengrep, so the ids agree with the
         * check_id values in reports.
         */
        fun ruleInfos(): List<RuleInfo> = rules

        // maps a file extension to the language opengrep scans it as
        fun languageOf(path: String): String? =
            when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
                "go" -> "go"
                "js", "ts", "cjs", "cts", "jsx", "mjs", "mts", "tsx" -> "javascript"
                "py" -> "python"
                "rb" -> "ruby"
                "php" -> "php"
                "java" -> "java"
                else -> null
            }

        /**
         * For example ".\src\x.py" becomes "./src/x.py" and then "src/x.py"; only one leading "./"
         * is removed.
         */
        private fun normalizePath(path: String): String = path.replace('\\', '/').removePrefix("./")

        // the binary is located once, on first use
        private val lazyBinaryPath = lazy { locateBinary() }

        /**
         * A null result is cached as well, so a binary added after the first lookup is not seen by
         * this process.
         */
        private fun cachedBinaryPath(): Path? = lazyBinaryPath.value

        private fun locateBinary(): Path? {
            val name =
                if (System.getProperty("os.name").startsWith("Windows")) "opengrep.exe" else "opengrep"
            // This is the location of the jar or class directory this class was loaded from.
            val codeSource = Path.of(OpengrepAnalyzer::class.java.protectionDomain.codeSource.location.toURI())
            // beside the jar's parent directory: app/lib/x.jar -> app/opengrep/<name>
            val installed = codeSource.parent.parent.resolve("opengrep").resolve(name)
            // fallback: the module's own build output, found by walking up to this module's build dir
            val moduleBuild = generateSequence(codeSource) { it.parent }
                .firstOrNull { it.fileName?.toString() == "build" && it.parent.fileName.toString() == "module-staticanalysis" }
            // For example <root>/module-staticanalysis/build/opengrep/bin/opengrep.
            val built = moduleBuild?.resolve("opengrep/bin/$name")
            // The installed copy is tried first, and a candidate counts only if it is a regular
            // executable file; otherwise the result is null.
            return listOfNotNull(installed, built)
                .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
        }
    }
}
