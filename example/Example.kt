import analysis.opengrep.AnalysisRunner
import analysis.opengrep.RuleRegistry
import analysis.opengrep.ScanConfig
import analysis.opengrep.SourceLines
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking

/**
 * A caller's part: `Example FOLDER [--label REVISION] FILE...` reviews every line of each FILE
 * (paths relative to FOLDER) and prints the findings, then the notes and errors.
 */
fun main(args: Array<String>) {
    val root = Path.of(args.first()).toAbsolutePath()
    val paths = args.drop(1).toMutableList()
    val label = paths.indexOf("--label").takeIf { it >= 0 }?.let { paths.removeAt(it); paths.removeAt(it) }
    val files = paths.map { path ->
        val lines = Files.readAllLines(root.resolve(path))
        SourceLines(path, lines, (1..lines.size).toSet())
    }
    val report = runBlocking {
        AnalysisRunner(RuleRegistry.builtinRules()).analyze(ScanConfig(files, root = root, label = label))
    }
    for (f in report.findings) {
        println("${f.file}:${f.line} ${f.analyzer}/${f.rule} [${f.severity}] ${f.title}: ${f.message}")
    }
    println("ran: ${report.ran.joinToString()}")
    report.notes.forEach { println("note: $it") }
    report.errors.forEach { println("error: $it") }
}
