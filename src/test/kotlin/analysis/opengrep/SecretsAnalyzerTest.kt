package analysis.opengrep

import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SecretsAnalyzerTest {
    @TempDir
    lateinit var dir: Path

    private val aws = "aws_key = AKIAFAKEFAKEFAKE0000"
    private val github = "gh_token: ghp_" + "FAKE".repeat(9)

    private fun file(path: String, vararg lines: String, reviewed: Set<Int> = (1..lines.size).toSet()) =
        SourceLines(path, lines.toList(), reviewed)

    private fun scan(vararg files: SourceLines) =
        SecretsAnalyzer().analyze(ScanConfig(files.toList(), root = dir)) { false }

    private fun found(vararg files: SourceLines) =
        scan(*files).findings.map { "${it.file}:${it.line} ${it.rule} ${it.severity}" }

    @Test
    fun `keys of a well-known shape are blockers on reviewed lines, placeholders are not reported`() {
        val lines = arrayOf(aws, github, "api_key = REPLACE_WITH_YOUR_API_KEY")
        assertEquals(
            listOf("app.env:1 aws-access-token blocker", "app.env:2 github-token blocker"),
            found(file("app.env", *lines)),
        )
        assertEquals(listOf("app.env:1 aws-access-token blocker"), found(file("app.env", *lines, reviewed = setOf(1, 3))))
    }

    @Test
    fun `a generic finding is a concern and is skipped in test files`() {
        val line = "val apiSecret = \"FAXLg6Aq2Mi0Im1Sh3N\""
        assertEquals(listOf("Config.kt:1 generic-api-key concern"), found(file("Config.kt", line)))
        // The same line in a file named as a test gives nothing.
        assertEquals(emptyList<String>(), found(file("ConfigTest.kt", line)))
    }

    @Test
    fun `rules from gitleaks toml are used, with the defaults only when extended`() {
        val code = file("a.txt", "id = acme_fake00000000", aws)
        val rule = "[[rules]]\nid = \"acme-token\"\nregex = '''acme_[a-z0-9]{12}'''\n"
        dir.resolve(".gitleaks.toml").writeText(rule)
        assertEquals(listOf("a.txt:1 acme-token blocker"), found(code))
        dir.resolve(".gitleaks.toml").writeText("[extend]\nuseDefault = true\n$rule")
        assertEquals(listOf("a.txt:2 aws-access-token blocker", "a.txt:1 acme-token blocker"), found(code))
    }

    @Test
    fun `a gitleaks toml that cannot be used is noted and the default rules still find`() {
        // Four unusable configs in turn: a broken table header, a rule without an id, a regex that
        // will not compile, and a rule with neither regex nor path.
        for (bad in listOf("[[rules]\n", "[[rules]]\nregex = 'x'\n", "[[rules]]\nid = 'a'\nregex = '('\n", "[[rules]]\nid = 'a'\n")) {
            dir.resolve(".gitleaks.toml").writeText(bad)
            val result = scan(file("a.txt", aws))
            assertEquals(listOf("aws-access-token"), result.findings.map { it.rule }, bad)
            assertEquals(1, result.notes.size, bad)
            assertTrue(result.notes[0].startsWith(".gitleaks.toml could not be used ("), result.notes[0])
        }
    }

    @Test
    fun `a gitleaksignore line drops that finding`() {
        dir.resolve(".gitleaksignore").writeText("# rotated\napp.env:aws-access-token:1 # fake\n")
        assertEquals(listOf("app.env:2 github-token blocker"), found(file("app.env", aws, github)))
    }

    @Test
    fun `a path-only rule reports line 1 only when the whole file is reviewed`() {
        assertEquals(listOf("id.p12:1 pkcs12-file blocker"), found(file("id.p12", "x", "y")))
        assertEquals(emptyList<String>(), found(file("id.p12", "x", "y", reviewed = setOf(2))))
    }
}
